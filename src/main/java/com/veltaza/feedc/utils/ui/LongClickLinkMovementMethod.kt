/*
 * Sends touch down and up on a text span through its own handling and leaves every other action to
 * LinkMovementMethod. Down on a span selects the span's text and, for a LongClickableSpan, posts
 * its long click after the long-press timeout. Up on a span cancels that post and clicks the span
 * unless the long click already ran. A single handler and a single flag hold the pending state.
 * With getInstance, every TextView that uses the shared instance also shares them.
 */
package com.veltaza.feedc.utils.ui

import android.os.Handler
import android.os.Looper
import android.text.Selection
import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.TextView

/**
 * LinkMovementMethod that also knows long presses: holding a LongClickableSpan for the long-press
 * timeout calls its onLongClick, and the following release then clicks nothing. Short taps on any
 * ClickableSpan click it as usual.
 */
class LongClickLinkMovementMethod : LinkMovementMethod() {

    /**
     * Holds at most the one pending long click, since each path clears all messages before
     * posting.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by the delayed long click, read and cleared by the next up, reset on each down.
     */
    private var isLongPressed = false

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        val action = event.action
        if (action == MotionEvent.ACTION_CANCEL) {
            // A cancelled gesture drops the pending long click so it can not fire after the finger
            // has left.
            handler.removeCallbacksAndMessages(null)
            return super.onTouchEvent(widget, buffer, event)
        }
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) {
            // Other actions, such as move, keep LinkMovementMethod's own handling.
            return super.onTouchEvent(widget, buffer, event)
        }
        val span = findSpan(widget, buffer, event)
        if (span == null) {
            // A down or up away from any span drops a pending long click and the highlight.
            handler.removeCallbacksAndMessages(null)
            Selection.removeSelection(buffer)
            return super.onTouchEvent(widget, buffer, event)
        }
        if (action == MotionEvent.ACTION_DOWN) {
            isLongPressed = false
            Selection.setSelection(buffer, buffer.getSpanStart(span), buffer.getSpanEnd(span))
            handler.removeCallbacksAndMessages(null)
            if (span is LongClickableSpan) {
                handler.postDelayed({
                    isLongPressed = true
                    span.onLongClick(widget)
                }, ViewConfiguration.getLongPressTimeout().toLong())
            }
        } else {
            handler.removeCallbacksAndMessages(null)
            // The up is matched to whatever span lies under it, so lifting over a different span
            // clicks that span.
            if (!isLongPressed) span.onClick(widget)
            isLongPressed = false
            Selection.removeSelection(buffer)
        }
        // Consuming down and up on a span keeps them from reaching the TextView's own click
        // handling.
        return true
    }

    private fun findSpan(widget: TextView, buffer: Spannable, event: MotionEvent): ClickableSpan? {
        val layout = widget.layout ?: return null
        // Turns view coordinates into layout coordinates by taking off the padding and adding the
        // scroll offset.
        val x = event.x.toInt() - widget.totalPaddingLeft + widget.scrollX
        val y = event.y.toInt() - widget.totalPaddingTop + widget.scrollY
        val line = layout.getLineForVertical(y)
        // Touches beside the end of a line are not on its last character.
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null
        val offset = layout.getOffsetForHorizontal(line, x.toFloat())
        // If spans overlap at the offset, only the first one returned is used.
        return buffer.getSpans(offset, offset, ClickableSpan::class.java).firstOrNull()
    }

    companion object {
        private var instance: LongClickLinkMovementMethod? = null

        fun getInstance(): LongClickLinkMovementMethod {
            return instance ?: LongClickLinkMovementMethod().also { instance = it }
        }
    }
}
