// Stand-in for SwipeBackLayout (com.gw.swipeback): holds one content view that a horizontal drag to
// the right moves along. Released past half the width (or flung right) it slides out and reports a
// finished swipe; otherwise it slides back. The listener hears every position change as the
// fraction of the width moved.
package com.gw.swipeback;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {
    public interface OnSwipeBackListener {
        void onViewPositionChanged(View mView, float swipeBackFraction, float swipeBackFactor);

        void onViewSwipeFinished(View mView, boolean isEnd);
    }

    /**
     * Fixed at half the width here, and only a left-to-right drag is handled. The library lets the
     * direction and this factor be set through setDirectionMode and setSwipeBackFactor.
     */
    private static final float SWIPE_BACK_FACTOR = 0.5f;

    private final int touchSlop;
    private final float minFlingVelocity;
    private OnSwipeBackListener swipeBackListener;
    private float downX;
    private float downY;
    private float lastX;
    private boolean dragging;
    private VelocityTracker velocityTracker;

    public SwipeBackLayout(Context context) {
        this(context, null);
    }

    public SwipeBackLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity() * 4f;
    }

    public void setSwipeBackListener(OnSwipeBackListener listener) {
        swipeBackListener = listener;
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                if (content() != null && dx > touchSlop && dx > Math.abs(dy) * 2) {
                    dragging = true;
                    lastX = event.getX();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View content = content();
        if (content == null) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && event.getX() - downX > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    moveTo(content, content.getTranslationX() + event.getX() - lastX);
                }
                lastX = event.getX();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                if (dragging) {
                    boolean finish = event.getActionMasked() == MotionEvent.ACTION_UP
                            && (fraction(content) > SWIPE_BACK_FACTOR || velocity > minFlingVelocity);
                    settle(content, finish);
                }
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    private float fraction(View content) {
        return getWidth() == 0 ? 0f : content.getTranslationX() / getWidth();
    }

    private void moveTo(View content, float x) {
        content.setTranslationX(Math.max(0f, Math.min(getWidth(), x)));
        if (swipeBackListener != null) {
            swipeBackListener.onViewPositionChanged(content, fraction(content), SWIPE_BACK_FACTOR);
        }
    }

    private void settle(View content, boolean finish) {
        ValueAnimator animator = ValueAnimator.ofFloat(content.getTranslationX(), finish ? getWidth() : 0f);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> moveTo(content, (float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (swipeBackListener != null) {
                    swipeBackListener.onViewSwipeFinished(content, finish);
                }
            }
        });
        animator.start();
    }
}
