/*
 * Hosts a two-tab pager of notifications and chats, with custom tab views whose labels change
 * color on selection. The chats tab also carries a new-messages badge. currentTab tracks the
 * selected page and is passed to the adapter's updateFragmentVisibility, or -1 is passed while the
 * fragment is hidden. NotificationManager pushes counts to handleNewNotifications between
 * onViewCreated, which registers the listener, and onDestroyView, which removes it.
 */
package com.veltaza.feedc.screens.notifications

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.invisible
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.screens.notifications.adapter.InboxFragmentAdapter
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.main.screen_inbox.*

class InboxFragment : BaseFragment<BaseActivity<*>, BasePresenter<*>>(), BaseView, ViewPager.OnPageChangeListener, NotificationManager.NewNotificationsListener, TabLayout.OnTabSelectedListener {

    private var adapter: InboxFragmentAdapter? = null
    // Kept across view recreation, so initPager reopens the last selected page.
    private var currentTab = 0


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initPager()

        NotificationManager.setNotificationsListener(this)
    }


    override fun onFragmentVisible() {
        super.onFragmentVisible()
        adapter?.updateFragmentVisibility(currentTab)
    }

    override fun onFragmentHidden() {
        super.onFragmentHidden()
        // -1 is passed instead of a page index while the inbox is hidden.
        adapter?.updateFragmentVisibility(-1)
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_inbox
    }

    override fun initTextFieldsRemote() {

    }

    private fun initPager() {
        // Old listeners are cleared first, so running initPager again does not register this
        // fragment twice.
        tabs?.clearOnTabSelectedListeners()
        inbox_pager?.clearOnPageChangeListeners()

        tabs?.setupWithViewPager(inbox_pager, false)
        adapter = InboxFragmentAdapter(childFragmentManager)
        pagerAdapter = adapter
        inbox_pager?.adapter = pagerAdapter
        tabs?.addOnTabSelectedListener(this)
        inbox_pager?.addOnPageChangeListener(this)

        // Only tabs 0 and 1 get custom views, and both take their labels from K.string.
        tabs?.getTabAt(0)?.let {
            it.setCustomView(R.layout.view_tab)
            it.customView?.findViewById<TextView>(R.id.tab_text)?.text = K.string.notifications().capitalize()
        }

        tabs?.getTabAt(1)?.let {
            it.setCustomView(R.layout.view_tab)
            it.customView?.findViewById<TextView>(R.id.tab_text)?.text = K.string.chats().capitalize()
            val tvBadge = it.customView?.findViewById<TextView>(R.id.tab_badge)
            // Any stored count above zero is formatted with bigNumberFormat and shown, and a count
            // of zero hides the badge.
            if (NotificationManager.getNewMessages() > 0) {
                tvBadge?.text = NotificationManager.getNewMessages().bigNumberFormat()
                tvBadge?.visible()
            } else {
                tvBadge?.invisible()
            }
        }
        // Both the pager and the tabs are pointed at currentTab, so the restored page is also
        // styled as selected.
        inbox_pager?.setCurrentItem(currentTab)
        tabs?.getTabAt(currentTab)?.select()

    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        currentTab = position
        adapter?.updateFragmentVisibility(position)

    }

    override fun onTabReselected(tab: TabLayout.Tab?) {
        // Reselecting repeats the selection styling, which clears the badge again.
        onTabSelected(tab)
    }


    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.customView?.findViewById<TextView>(R.id.tab_text)?.setTextColor(resources.getColor(R.color.textNotActive))
    }

    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.
                customView?.
                findViewById<TextView>(R.id.tab_text)?.
                setTextColor(resources.getColor(R.color.textMain))

        // Selecting a tab empties and hides its badge, so opening chats clears the count.
        tab?.customView?.findViewById<TextView>(R.id.tab_badge)?.let {
            it.text = ""
            it.invisible()
        }
    }

    override fun handleNewNotifications(newNotifications: Int, newMessages: Int) {
        // The badge is left alone while chats is open or the count is zero, and newNotifications
        // is ignored. For example, on tab 0 with 3 new messages, the chats badge shows the
        // formatted 3.
        if (currentTab != 1 && newMessages > 0) {
            val tabBadge = tabs?.getTabAt(1)?.customView?.findViewById<TextView>(R.id.tab_badge)
            tabBadge?.let {
                it.text = newMessages.bigNumberFormat()
                it.visible()
            }
        }
    }

    override fun onDestroyView() {
        // The listener is removed before the view is torn down, so later counts don't reach the
        // tab views.
        NotificationManager.removeNotificationsListener(this)
        super.onDestroyView()
    }
}
