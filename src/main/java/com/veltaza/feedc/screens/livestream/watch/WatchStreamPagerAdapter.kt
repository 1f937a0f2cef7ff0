/*
 * Supplies one WatchStreamFragment per stream, in list order, and the page count equals the list
 * size. getItem also records each new fragment in the inherited fragmentMap under its position,
 * replacing any earlier entry for that position.
 */
package com.veltaza.feedc.screens.livestream.watch

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.veltaza.feedc.base.BaseFragmentPagerAdapter
import com.veltaza.feedc.models.Stream

class WatchStreamPagerAdapter(private val context: Context,
                              fragmentManager: FragmentManager,
                              private val streams: List<Stream>
) : BaseFragmentPagerAdapter(fragmentManager) {
    override fun getItem(position: Int): Fragment {
        return WatchStreamFragment.newInstance(streams[position]).also {
            fragmentMap[position] = it
        }
    }

    override fun getCount() = streams.size
}
