// Stand-in for WheelPicker (cn.aigestudio.wheelpicker): a vertical wheel of text items. Dragging
// turns it, a release settles on the nearest item (further after a fling) and reports it to the
// OnWheelChangeListener; the item in the middle is the current one.
package com.aigestudio.wheelpicker;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {
    public interface OnWheelChangeListener {
        void onWheelScrolled(int offset);

        void onWheelSelected(int position);

        void onWheelScrollStateChanged(int state);
    }

    private static final int SCROLL_STATE_IDLE = 0;
    private static final int SCROLL_STATE_DRAGGING = 1;
    private static final int SCROLL_STATE_SCROLLING = 2;
    private static final int VISIBLE_ITEMS = 5;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int itemHeight;
    private List<?> data = new ArrayList<>();
    private int currentItemPosition;
    private float scrollY;
    private float lastTouchY;
    private VelocityTracker velocityTracker;
    private ValueAnimator settle;
    private OnWheelChangeListener onWheelChangeListener;

    public WheelPicker(Context context) {
        this(context, null);
    }

    /**
     * attrs only goes to View here: text size, colour and the count of five visible items are
     * fixed. The library instead reads its wheel_ XML attributes, such as the visible item count,
     * from attrs.
     */
    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        paint.setColor(colors.getColor(0, 0xFF202020));
        colors.recycle();
        itemHeight = Math.round(paint.getTextSize() * 2);
    }

    @SuppressWarnings("rawtypes")
    public void setData(List data) {
        this.data = data != null ? data : new ArrayList<>();
        setPosition(Math.max(0, Math.min(currentItemPosition, this.data.size() - 1)));
        requestLayout();
    }

    public void setOnWheelChangeListener(OnWheelChangeListener listener) {
        onWheelChangeListener = listener;
    }

    /** Moves the wheel to {@code position}, turning it there when {@code animated}. */
    public void setSelectedItemPosition(int position, boolean animated) {
        if (data.isEmpty()) {
            return;
        }
        int target = Math.max(0, Math.min(position, data.size() - 1));
        if (animated) {
            settleTo(target, false);
        } else {
            cancelSettle();
            setPosition(target);
        }
    }

    public int getCurrentItemPosition() {
        return currentItemPosition;
    }

    private void setPosition(int position) {
        currentItemPosition = position;
        scrollY = position * itemHeight;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float widest = 0;
        for (Object item : data) {
            widest = Math.max(widest, paint.measureText(String.valueOf(item)));
        }
        int width = Math.round(widest) + itemHeight + getPaddingLeft() + getPaddingRight();
        int height = itemHeight * VISIBLE_ITEMS + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = (getWidth() + getPaddingLeft() - getPaddingRight()) / 2f;
        float centerY = (getHeight() + getPaddingTop() - getPaddingBottom()) / 2f;
        float textOffset = -(paint.descent() + paint.ascent()) / 2f;
        int alpha = paint.getAlpha();
        for (int i = 0; i < data.size(); i++) {
            float distance = i * itemHeight - scrollY;
            if (Math.abs(distance) > itemHeight * (VISIBLE_ITEMS / 2 + 1)) {
                continue;
            }
            float fade = 1f - Math.min(1f, Math.abs(distance) / (itemHeight * (VISIBLE_ITEMS / 2f + 0.5f)));
            paint.setAlpha(Math.round(alpha * (0.25f + 0.75f * fade)));
            canvas.drawText(String.valueOf(data.get(i)), centerX, centerY + distance + textOffset, paint);
        }
        paint.setAlpha(alpha);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || data.isEmpty()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                cancelSettle();
                getParent().requestDisallowInterceptTouchEvent(true);
                lastTouchY = event.getY();
                setScrollState(SCROLL_STATE_DRAGGING);
                return true;
            case MotionEvent.ACTION_MOVE:
                float maxScroll = (data.size() - 1) * itemHeight;
                scrollY = Math.max(-itemHeight / 2f, Math.min(maxScroll + itemHeight / 2f, scrollY + lastTouchY - event.getY()));
                lastTouchY = event.getY();
                if (onWheelChangeListener != null) {
                    onWheelChangeListener.onWheelScrolled(Math.round(scrollY));
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float flingItems = -velocityTracker.getYVelocity() * 0.15f / itemHeight;
                velocityTracker.recycle();
                velocityTracker = null;
                int target = Math.round(scrollY / itemHeight + flingItems);
                settleTo(Math.max(0, Math.min(target, data.size() - 1)), true);
                return true;
            default:
                return true;
        }
    }

    private void settleTo(int position, boolean report) {
        cancelSettle();
        setScrollState(SCROLL_STATE_SCROLLING);
        settle = ValueAnimator.ofFloat(scrollY, position * itemHeight);
        settle.setDuration(200);
        settle.addUpdateListener(animation -> {
            scrollY = (float) animation.getAnimatedValue();
            invalidate();
        });
        settle.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (canceled) {
                    return;
                }
                setPosition(position);
                setScrollState(SCROLL_STATE_IDLE);
                if (report && onWheelChangeListener != null) {
                    onWheelChangeListener.onWheelSelected(position);
                }
            }
        });
        currentItemPosition = position;
        settle.start();
    }

    private void cancelSettle() {
        if (settle != null) {
            settle.cancel();
            settle = null;
        }
    }

    private void setScrollState(int state) {
        if (onWheelChangeListener != null) {
            onWheelChangeListener.onWheelScrollStateChanged(state);
        }
    }
}
