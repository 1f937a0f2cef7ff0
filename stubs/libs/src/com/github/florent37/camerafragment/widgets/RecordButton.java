// Stand-in for RecordButton of florent37 CameraFragment (com.github.florent37.camerafragment.widgets):
// a round shutter whose display* calls switch its look: white for a photo, red ring when a video is
// ready to record, filled red square while recording.
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class RecordButton extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String shown = "photo";

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void displayPhotoState() { show("photo"); }

    public void displayVideoRecordStateReady() { show("video"); }

    public void displayVideoRecordStateInProgress() { show("recording"); }

    private void show(String state) {
        shown = state;
        setContentDescription(state);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, r, paint);
        if (!"photo".equals(shown)) {
            paint.setColor(Color.RED);
            if ("recording".equals(shown)) {
                canvas.drawRect(cx - r / 3, cy - r / 3, cx + r / 3, cy + r / 3, paint);
            } else {
                canvas.drawCircle(cx, cy, r * 0.7f, paint);
            }
        }
    }
}
