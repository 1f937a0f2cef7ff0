// Stand-in for FlashSwitchView of florent37 CameraFragment (com.github.florent37.camerafragment.widgets):
// a round button whose display* calls switch the flash mode it shows (A = auto, on, off).
package com.github.florent37.camerafragment.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Unlike the library's flash switch, an image button with an icon per flash mode, this view draws
 * A, ON or OFF as text on a circle, grey for OFF and amber otherwise.
 */
public class FlashSwitchView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String shown = "OFF";

    public FlashSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public void displayFlashAuto() { show("A"); }

    public void displayFlashOn() { show("ON"); }

    public void displayFlashOff() { show("OFF"); }

    private void show(String label) {
        shown = label;
        setContentDescription(label);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = Math.min(getWidth(), getHeight()) / 2f;
        paint.setColor("OFF".equals(shown) ? Color.DKGRAY : Color.rgb(255, 193, 7));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
        paint.setColor(Color.BLACK);
        paint.setTextSize(r * 0.6f);
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(shown, getWidth() / 2f, getHeight() / 2f + r * 0.2f, paint);
    }
}
