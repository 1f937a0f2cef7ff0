package com.veltaza.feedc.utils.ui

import android.graphics.Rect
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class RecyclerLongTouchListener(private val longClickAction: ((View, Int) -> Unit)? = null) : RecyclerView.OnItemTouchListener {

    private var child : View? = null
    private var position:Int? = null
    val LONG_PRESS_DELAY = 200
    var boundaries : Rect? = null

    /**
     * To handle the touch event we use a Handler class to schedule a Runnable that would be executed after
     * LONG_PRESS_DELAY ms, which will be responsible to perform a click
     */
    val handler = Handler()
    /**
     * This runs only if the item was not released, cancelled or dragged outside its bounds within
     * LONG_PRESS_DELAY ms.
     */
    var onLongPress = object : Runnable {

        /**
         * This method will be called when the item was held for at least LONG_PRESS_DELAY ms
         */
        override fun run() {
            if (child  != null && position != null) {
                longClickAction?.invoke(child !!, position !!)
            }
        }
    }


    override fun onInterceptTouchEvent(recycleView: RecyclerView, event: MotionEvent): Boolean {
        // Child and position are recomputed on every event, so the runnable acts on the item under
        // the latest event.
        child = recycleView.findChildViewUnder(event.x, event.y)
        position = child?.let { recycleView.getChildAdapterPosition(it) }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (child != null) {
                    // Bounds are captured at ACTION_DOWN, and later moves are checked against
                    // these, not against the current child.
                    boundaries = Rect(child !!.left, child !!.top, child !!.right, child !!.bottom)
                    handler.postDelayed(onLongPress, LONG_PRESS_DELAY.toLong())
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                handler.removeCallbacks(onLongPress)
                child  = null
                position = null
            }
            MotionEvent.ACTION_MOVE -> {
                if (child  != null) {
                    // Moving inside the original item keeps the pending long press. Leaving it
                    // cancels the press.
                    if (boundaries != null && boundaries !!.contains(event.x.toInt(), event.y.toInt())) {
                        return false
                    }
                    handler.removeCallbacks(onLongPress)
                    child  = null
                    position = null
                }
            }
        }
        // Touches are never intercepted, so scrolling and clicks still reach the children.
        return false
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        /**
         * Required empty implementation
         */
    }

}
