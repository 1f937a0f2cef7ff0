// Stand-in for AudioWaveView (rm.com.audiowave): draws raw audio bytes as a row of bars, the played
// part (progress, 0..100) in full colour and the rest faded. With expansion animated, bars grow
// from flat when new data is set.
package rm.com.audiowave;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AudioWaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private final float chunkWidth;
    private final float chunkSpacing;
    private final float minChunkHeight;
    private byte[] rawData = new byte[0];
    private float progress;
    private boolean expansionAnimated = true;
    private float expansion = 1f;
    private ValueAnimator expansionAnimator;

    public AudioWaveView(Context context) {
        this(context, null);
    }

    public AudioWaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        chunkWidth = 2 * density;
        chunkSpacing = 1 * density;
        minChunkHeight = 2 * density;
        // Bar width, spacing and minimum height are fixed here, and the colour comes from the
        // theme's colorAccent; the layout attributes only go to View, unlike the library, which
        // reads chunk sizes and wave colour from them.
        TypedArray colors = context.obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        paint.setColor(colors.getColor(0, 0xFF3F51B5));
        colors.recycle();
    }

    public void setRawData(byte[] data) {
        rawData = data != null ? data : new byte[0];
        if (expansionAnimator != null) {
            expansionAnimator.cancel();
        }
        if (expansionAnimated && rawData.length > 0) {
            expansionAnimator = ValueAnimator.ofFloat(0f, 1f);
            expansionAnimator.setDuration(400);
            expansionAnimator.addUpdateListener(animation -> {
                expansion = (float) animation.getAnimatedValue();
                invalidate();
            });
            expansion = 0f;
            expansionAnimator.start();
        } else {
            expansion = 1f;
        }
        invalidate();
    }

    public void setExpansionAnimated(boolean animated) {
        expansionAnimated = animated;
    }

    public float getProgress() {
        return progress;
    }

    /** The played share in percent, 0..100. */
    public void setProgress(float progress) {
        this.progress = Math.max(0f, Math.min(100f, progress));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        int chunks = (int) (width / (chunkWidth + chunkSpacing));
        if (chunks <= 0 || rawData.length == 0) {
            return;
        }
        float centerY = getPaddingTop() + height / 2f;
        float playedX = getPaddingLeft() + width * progress / 100f;
        int alpha = paint.getAlpha();
        for (int i = 0; i < chunks; i++) {
            int from = (int) ((long) i * rawData.length / chunks);
            int to = Math.max(from + 1, (int) ((long) (i + 1) * rawData.length / chunks));
            long sum = 0;
            for (int j = from; j < to && j < rawData.length; j++) {
                sum += Math.abs(rawData[j]);
            }
            float level = Math.min(1f, sum / (float) (to - from) / 128f);
            float barHeight = Math.max(minChunkHeight, height * level * expansion);
            float left = getPaddingLeft() + i * (chunkWidth + chunkSpacing);
            bar.set(left, centerY - barHeight / 2f, left + chunkWidth, centerY + barHeight / 2f);
            paint.setAlpha(left < playedX ? alpha : alpha / 3);
            canvas.drawRoundRect(bar, chunkWidth / 2f, chunkWidth / 2f, paint);
        }
        paint.setAlpha(alpha);
    }
}
