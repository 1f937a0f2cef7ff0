// Stand-in for CameraSwitchView of florent37 CameraFragment (com.github.florent37.camerafragment.widgets):
// a round button whose display* calls switch the camera it offers (F = front, B = back).
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library's switch, which is an image button showing a front or back camera icon, this
 * view draws a letter, F or B, on a grey circle, and puts the same letter in its content
 * description.
 */
public class CameraSwitchView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String shown = "F";

    public CameraSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void displayFrontCamera() { show("F"); }

    public void displayBackCamera() { show("B"); }

    private void show(String label) {
        shown = label;
        setContentDescription(label);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(r * 0.8f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(shown, getWidth() / 2f, getHeight() / 2f + r * 0.3f, paint);
    }
}
