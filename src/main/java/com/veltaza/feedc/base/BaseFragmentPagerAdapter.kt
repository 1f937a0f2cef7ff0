package com.veltaza.feedc.base

import android.content.Intent
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import java.util.HashMap

/**
 * Only the current page reaches RESUMED; the others stop at STARTED.
 */
abstract class BaseFragmentPagerAdapter(fragmentManager: FragmentManager) : FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Maps position to page. Subclasses fill it, and destroyItem removes entries.
     */
    protected val fragmentMap = HashMap<Int, Fragment>()
    private var lastVisiblePosition = -1

    open fun updateFragmentVisibility(position: Int) {
        fragmentMap.filter { pair -> pair.key != position }.forEach {
            (it.value as? BaseFragment<*, *>)?.onFragmentHidden()
        }
        // A position not in the map notifies no page as visible and keeps the previous
        // lastVisiblePosition.
        if(fragmentMap.containsKey(position)) {
            (fragmentMap[position] as? BaseFragment<*, *>)?.onFragmentVisible()
            lastVisiblePosition = position
        }
    }

    // The pager sets the page on screen here, also when it first builds its pages.
    override fun setPrimaryItem(container: ViewGroup, position: Int, `object`: Any) {
        super.setPrimaryItem(container, position, `object`)
        lastVisiblePosition = position
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        super.destroyItem(container, position, `object`)
        fragmentMap.remove(position)
    }

    open fun activityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The page on screen gets the result; at -1, before the pager has any page, nothing does.
        fragmentMap[lastVisiblePosition]?.onActivityResult(requestCode, resultCode, data)
    }
}
