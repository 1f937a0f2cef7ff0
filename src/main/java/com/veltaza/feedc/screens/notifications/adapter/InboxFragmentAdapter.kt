/*
 * Pager adapter with two fixed pages: notifications first, then either the messenger or, when
 * SharedPreferenceManager.isOnline() is false, an unauthorized placeholder.
 */
package com.veltaza.feedc.screens.notifications.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.BaseFragmentPagerAdapter
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.screens.chat.messenger.MessengerFragment
import com.veltaza.feedc.screens.notifications.NotificationFragment
import com.veltaza.feedc.screens.unauthorized.UnauthorizedFragment

class InboxFragmentAdapter(fragmentManager: FragmentManager) : BaseFragmentPagerAdapter(fragmentManager) {

    override fun getCount(): Int = 2

    /**
     * The online check runs each time a page is created. Every created fragment is stored in
     * fragmentMap under its position before it is returned.
     */
    override fun getItem(position: Int): Fragment {
        val fragment: BaseFragment<*, *> = if (position == 0) {
            NotificationFragment.newInstance()
        } else if (SharedPreferenceManager.isOnline()) {
            MessengerFragment.newInstance()
        } else {
            UnauthorizedFragment.newInstance(K.string.unauthorizedChatTitle(), imageResId = R.drawable.image_unauthorized)
        }
        fragmentMap[position] = fragment
        return fragment
    }
}
