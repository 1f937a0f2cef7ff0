/*
 * Turns raw touch events into four directional swipe callbacks. onTouch feeds each event to a
 * GestureDetector whose inner GestureListener sorts a fling by its larger axis and tests it
 * against distance and velocity thresholds. It then calls the matching onSwipe method, whose
 * Boolean, forwarded from the optional listener, becomes the fling result.
 */
package com.veltaza.feedc.utils.ui

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import com.veltaza.feedc.extensions.dp2px
import kotlin.math.abs

class OnSwipeTouchListener(context: Context , onSwipe: onSwipeListener?) : View.OnTouchListener {

    private val SWIPE_THRESHOLD: Int
    private val SWIPE_VELOCITY_THRESHOLD:Int
    private val gestureDetector: GestureDetector
    private var context : Context
    private var onSwipe : onSwipeListener? = null


    init{
        this.context = context
        // Minimum travel along the dominant axis, from 75 passed through dp2px, compared with the
        // pixel difference between the fling's start and end events.
        this.SWIPE_THRESHOLD = context.resources.dp2px(75f)
        // Minimum fling speed in pixels per second, the unit GestureDetector reports velocities
        // in.
        this.SWIPE_VELOCITY_THRESHOLD = 100
        this.gestureDetector = GestureDetector(context, GestureListener())
        this.onSwipe = onSwipe
    }


    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return try {
            gestureDetector.onTouchEvent(event)
        } catch (e:IllegalArgumentException) {
            // events the detector cannot handle are ignored
            false
        }
    }

    fun onSwipeRight() : Boolean {


        // With no listener set, the swipe is reported as unhandled.
        return if(onSwipe!= null) onSwipe!!.swipeRight()
        else false
    }

    fun onSwipeLeft() : Boolean {

        return if(onSwipe!= null) onSwipe!!.swipeLeft()
        else false
    }

    fun onSwipeTop() : Boolean {
        return if(onSwipe!= null) onSwipe!!.swipeTop()
        else false

    }

    fun onSwipeBottom() : Boolean {
        return if(onSwipe!= null) onSwipe!!.swipeBottom()
        else false
    }

    inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            var result = false
            try {
                val diffY = e2.y - e1!!.y
                val diffX = e2.x - e1.x
                // A tie in travel goes to the vertical branch. Example: diffX -300 and diffY 40
                // make the fling horizontal; if 300 beats SWIPE_THRESHOLD and the absolute
                // velocityX exceeds 100, onSwipeLeft runs, otherwise result stays false.
                if (abs(diffX) > abs(diffY)) {
                    if (abs(diffX) > SWIPE_THRESHOLD && abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            result = onSwipeRight()
                        } else {
                            result = onSwipeLeft()
                        }
                    }
                } else if (abs(diffY) > SWIPE_THRESHOLD && abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        result = onSwipeBottom()
                    } else {
                        result = onSwipeTop()
                    }
                }
            } catch (exception: Exception) {
            }
            return result
        }



        override fun onDown(e: MotionEvent): Boolean {
            // Claiming ACTION_DOWN makes onTouch return true, so the view keeps sending the rest
            // of the gesture and onFling can fire.
            return true
        }
    }

    interface onSwipeListener{
         fun swipeRight() : Boolean

         fun swipeLeft() : Boolean

         fun swipeTop() : Boolean

         fun swipeBottom() : Boolean
    }
}
