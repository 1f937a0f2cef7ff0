package com.veltaza.feedc.utils.roundBgText

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px

/**
 * TextView that draws a rounded background behind each line of its text, sized to the line, like
 * a highlighter (a short last line gets a short background). The colour is the colour background
 * set on the view, or controlsBackground when none is set.
 */
class RoundedBgTextView : AppCompatTextView {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val lineRect = RectF()
    private var cornerRadius = 0f
    private var horizontalPadding = 0f

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        paint.color = (background as? ColorDrawable)?.color ?: ContextCompat.getColor(context, R.color.controlsBackground)
        background = null
        cornerRadius = resources.dp2px(10f).toFloat()
        horizontalPadding = resources.dp2px(8f).toFloat()
    }

    override fun onDraw(canvas: Canvas) {
        val layout = layout
        if (layout != null && !text.isNullOrEmpty()) {
            val left = totalPaddingLeft.toFloat()
            val top = totalPaddingTop.toFloat()
            for (line in 0 until layout.lineCount) {
                // Lines that hold only a line break get no background.
                if (layout.getLineEnd(line) - layout.getLineStart(line) <= 1 && text.getOrNull(layout.getLineStart(line)) == '\n') continue
                lineRect.set(
                    (left + layout.getLineLeft(line) - horizontalPadding).coerceAtLeast(0f),
                    top + layout.getLineTop(line),
                    (left + layout.getLineRight(line) + horizontalPadding).coerceAtMost(width.toFloat()),
                    top + layout.getLineBottom(line)
                )
                canvas.drawRoundRect(lineRect, cornerRadius, cornerRadius, paint)
            }
        }
        super.onDraw(canvas)
    }
}
