/*
 * Turns raw touch events on a story view into swipe, tap and hold callbacks. ACTION_DOWN stores
 * the start point and time, ACTION_MOVE compares the current point with it to detect swipes, and
 * ACTION_UP decides whether the whole gesture was a short tap. Positions are raw screen
 * coordinates, so the view's own offset does not matter.
 */
package com.veltaza.feedc.screens.stories

import android.content.Context
import android.view.MotionEvent
import android.view.View

import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.getScreenWidth

import kotlin.math.abs

class StoryGestureDetector(private var context: Context, private val gestureListener: StoryGestureListener?) :
    View.OnTouchListener{

    interface StoryGestureListener {
        fun onStorySwipeLeft(v: View?)
        fun onStorySwipeRight(v: View?)
        fun onStorySwipeDown(v: View?)
        fun onStoryClickedRight(v: View?)
        fun onStoryClickedLeft(v: View?)
        fun onStoryTouched(v: View?)
        fun onStoryReleased(v: View?)
    }

    private val CLICK_DURATION = 150L
    private var x1: Float = 0f
    private var x2: Float = 0f
    private var y1: Float = 0f
    private var y2: Float = 0f
    private var t1: Long = 0L
    private var t2: Long = 0L

    /**
     * Returning true for ACTION_DOWN keeps the rest of the gesture coming here. Other actions,
     * such as cancel, return false and send no release callback.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event ?: return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                gestureListener?.onStoryTouched(v)
                x1 = event.rawX
                y1 = event.rawY
                t1 = System.currentTimeMillis()
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val resources = context.resources
                x2 = event.rawX
                y2 = event.rawY
                val deltaX = x1 - x2
                // Horizontal checks come first, so a diagonal drag past 75 dp on both axes reports
                // left or right, not down. The check runs on every move event, so one long drag
                // can fire the same callback many times.
                if (deltaX > resources.dp2px(75f)) {
                    //left swipe
                    gestureListener?.onStorySwipeLeft(v)
                } else if (x2 - x1  > resources.dp2px(75f)) {
                    // right swipe
                    gestureListener?.onStorySwipeRight(v)
                } else if (y2 - y1 > resources.dp2px(75f)) {
                    // swipe down
                    gestureListener?.onStorySwipeDown(v)
                }
                return false
            }
            MotionEvent.ACTION_UP -> {
                gestureListener?.onStoryReleased(v)
                x2 = event.rawX
                y2 = event.rawY
                t2 = System.currentTimeMillis()
                // A tap needs less than 10 raw pixels of travel on each axis and less than 150 ms.
                // On a 1080 px wide screen, a tap at x 700 is past 540 and counts as right.
                if ((abs(x1 - x2) < 10) && abs(y1 - y2) < 10 && t2 - t1 < CLICK_DURATION) {
                    if (x2 > getScreenWidth() / 2f) {
                        // forward
                        gestureListener?.onStoryClickedRight(v)
                    } else {
                        // back
                        gestureListener?.onStoryClickedLeft(v)
                    }
                }
                return true
            }
        }
        return false
    }

}
