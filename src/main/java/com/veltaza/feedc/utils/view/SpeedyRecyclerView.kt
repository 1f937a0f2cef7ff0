package com.veltaza.feedc.utils.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

/**
 * RecyclerView for long feeds: flings travel further than in a plain RecyclerView, by
 * FLING_FACTOR, so long lists are crossed with fewer swipes.
 */
class SpeedyRecyclerView : RecyclerView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun fling(velocityX: Int, velocityY: Int): Boolean {
        return super.fling((velocityX * FLING_FACTOR).toInt(), (velocityY * FLING_FACTOR).toInt())
    }

    companion object {
        private const val FLING_FACTOR = 1.5f
    }
}
