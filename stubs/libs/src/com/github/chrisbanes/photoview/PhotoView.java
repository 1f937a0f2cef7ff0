// Stand-in for PhotoView (com.github.chrisbanes:PhotoView): an ImageView that shows its picture as
// its scale type says (fit-centre by default) and lets the user zoom it with a pinch or a double
// tap (1x to 3x) and pan it while zoomed; setScale sets the zoom around the view's centre.
package com.github.chrisbanes.photoview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class PhotoView extends AppCompatImageView {
    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 3f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF bounds = new RectF();
    private ScaleType displayScaleType;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float scale = getScale();
                float factor = Math.max(MIN_SCALE / scale, Math.min(MAX_SCALE / scale, detector.getScaleFactor()));
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                apply();
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Double tap jumps straight between 1x and 1.5x, unlike PhotoView, which animates
                // through its medium (1.75x) and maximum (3x) scales before returning to 1x.
                setScale(getScale() > MIN_SCALE ? MIN_SCALE : MAX_SCALE / 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    /** Sets the zoom to {@code scale} (1 = the picture as its scale type fits it) around the centre. */
    public void setScale(float scale, boolean animate) {
        // A scale outside 1x to 3x is clamped here, whereas PhotoView throws
        // IllegalArgumentException for it.
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
        float pivotX = getWidth() / 2f;
        float pivotY = getHeight() / 2f;
        if (!animate) {
            setScale(target, pivotX, pivotY);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), target);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> setScale((float) animation.getAnimatedValue(), pivotX, pivotY));
        animator.start();
    }

    private void setScale(float scale, float pivotX, float pivotY) {
        float factor = scale / getScale();
        zoomMatrix.postScale(factor, factor, pivotX, pivotY);
        apply();
    }

    private float getScale() {
        float[] values = new float[9];
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    @Override
    public void setScaleType(ScaleType scaleType) {
        // MATRIX is silently ignored here, whereas PhotoView throws IllegalStateException for it.
        if (scaleType != ScaleType.MATRIX) {
            displayScaleType = scaleType;
            updateBaseMatrix();
        }
    }

    @Override
    public ScaleType getScaleType() {
        return displayScaleType != null ? displayScaleType : ScaleType.FIT_CENTER;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        updateBaseMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        boolean changed = super.setFrame(l, t, r, b);
        updateBaseMatrix();
        return changed;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScale() > MIN_SCALE);
        }
        boolean handled = scaleDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    private void updateBaseMatrix() {
        Drawable drawable = getDrawable();
        if (scaleDetector == null || drawable == null) {
            return;
        }
        float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        int drawableWidth = drawable.getIntrinsicWidth();
        int drawableHeight = drawable.getIntrinsicHeight();
        baseMatrix.reset();
        if (drawableWidth > 0 && drawableHeight > 0 && viewWidth > 0 && viewHeight > 0) {
            RectF source = new RectF(0, 0, drawableWidth, drawableHeight);
            RectF view = new RectF(0, 0, viewWidth, viewHeight);
            switch (getScaleType()) {
                case CENTER:
                    baseMatrix.postTranslate((viewWidth - drawableWidth) / 2f, (viewHeight - drawableHeight) / 2f);
                    break;
                case CENTER_CROP:
                    float crop = Math.max(viewWidth / drawableWidth, viewHeight / drawableHeight);
                    baseMatrix.postScale(crop, crop);
                    baseMatrix.postTranslate((viewWidth - drawableWidth * crop) / 2f, (viewHeight - drawableHeight * crop) / 2f);
                    break;
                case CENTER_INSIDE:
                    float inside = Math.min(1f, Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight));
                    baseMatrix.postScale(inside, inside);
                    baseMatrix.postTranslate((viewWidth - drawableWidth * inside) / 2f, (viewHeight - drawableHeight * inside) / 2f);
                    break;
                case FIT_START:
                    baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.START);
                    break;
                case FIT_END:
                    baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.END);
                    break;
                case FIT_XY:
                    baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.FILL);
                    break;
                default:
                    baseMatrix.setRectToRect(source, view, Matrix.ScaleToFit.CENTER);
                    break;
            }
        }
        zoomMatrix.reset();
        apply();
    }

    /** Keeps the zoomed picture covering the view where it can, then shows it. */
    private void apply() {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
            bounds.set(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawMatrix.mapRect(bounds);
            float viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            float viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
            zoomMatrix.postTranslate(correction(bounds.left, bounds.right, viewWidth), correction(bounds.top, bounds.bottom, viewHeight));
        }
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        setImageMatrix(drawMatrix);
    }

    private static float correction(float start, float end, float viewLength) {
        float length = end - start;
        if (length <= viewLength) {
            return (viewLength - length) / 2f - start;
        }
        if (start > 0) {
            return -start;
        }
        if (end < viewLength) {
            return viewLength - end;
        }
        return 0;
    }
}
