/*
 * Shows the user's notifications in a list and turns taps and option choices into navigation or
 * presenter actions. The list reloads through NotificationPresenter when the view is created, each
 * time the fragment becomes visible, on pull-to-refresh, and when NotificationManager reports new
 * notifications. It hears about new notifications through a listener that onViewCreated registers
 * and onDestroyView removes. The NotificationView methods here let the presenter toggle loaders,
 * fill the adapter and show or hide the empty layout.
 */
package com.veltaza.feedc.screens.notifications

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.showSnackBarWithAction
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.Notification
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.enums.PostViewOpenMode
import com.veltaza.feedc.models.enums.PushOpenType
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.screens.event_detail.EventDetailFragment
import com.veltaza.feedc.screens.event_list.EventListFragment
import com.veltaza.feedc.screens.feed.new_api.universal.UniversalFeedFragment
import com.veltaza.feedc.screens.notifications.adapter.NotificationAdapter
import com.veltaza.feedc.screens.options.OptionClickListener

import kotlinx.android.synthetic.main.screen_notifications.*

class NotificationFragment : BaseFragment<BaseActivity<*>, NotificationPresenter>(), NotificationView, OnNotificationClickListener, NotificationManager.NewNotificationsListener {
    private var notificationAdapter: NotificationAdapter? = null

    override fun getLayoutResource(): Int = R.layout.screen_notifications

    override fun onFragmentVisible() {
        super.onFragmentVisible()

        // Clears NotificationManager's new-notification count on every visit, before reloading.
        NotificationManager.setNewNotifications(0)

        presenter?.loadNotifications()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter is assigned before anything below uses it; context!! throws if the
        // fragment has no context at this point.
        presenter = NotificationPresenter(context!!, this)

        super.onViewCreated(view, savedInstanceState)

        context?.let { AnalyticsManager.getInstance(it)?.sendGeneralEvent("Notifications screen opened", "Notifications", null) }

        initList()

        NotificationManager.setNotificationsListener(this)

        srl_notifications_refresh?.setOnRefreshListener { presenter?.loadNotifications() }

        // The shimmer is shown only here, for the first load. hideLoader hides it and sets it
        // gone, so later refreshes show only the swipe spinner.
        notifications_shimmer?.visible()
        notifications_shimmer?.showShimmer(true)

        presenter?.loadNotifications()
    }

    override fun initTextFieldsRemote() {
        notifications_empty_text?.text = K.string.noNotificationsTitle()
    }

    private fun initList() {
        rv_notifications_notificationsList.layoutManager = LinearLayoutManager(context)

        notificationAdapter = NotificationAdapter(context!!, this)

        notificationAdapter?.setHasStableIds(false)
        rv_notifications_notificationsList.adapter = notificationAdapter
    }

    // Stops both loaders. showLoader, by contrast, only sets the refresh spinner.
    override fun hideLoader() {
        srl_notifications_refresh?.isRefreshing = false
        notifications_shimmer?.hideShimmer()
        notifications_shimmer?.gone()
    }

    override fun showLoader() {
        srl_notifications_refresh?.isRefreshing = true
    }

    override fun showNotifications(notifications: List<Notification>) {
        notificationAdapter?.setNotifications(notifications)
    }

    override fun showEmptyNotifications() {
        notifications_empty_layout?.visible()
    }

    override fun hideEmptyNotifications() {
        notifications_empty_layout?.gone()
    }

    // Matches open.type against lowercased PushOpenType names, so a type of "post" selects POST. A
    // null or unrecognised type does nothing. For event, stream and user, the id string goes
    // through toLongOrNull, so a non-numeric id such as "abc" passes on a null id.
    override fun onNotificationClicked(notification: Notification?) {
        val type = notification?.open?.type
        when (type) {
            PushOpenType.POST.name.toLowerCase() -> {

                // Only the post branch skips navigation when the id is null. The view opens in
                // COMMENTS mode whenever a commentID is present.
                if (notification?.open?.id != null) {
                    parentActivity?.let {
                        NavigationManager.getInstance(it).navigateToPostView(notification.open?.id, if (notification.open?.commentID != null) PostViewOpenMode.COMMENTS else PostViewOpenMode.NONE)
                    }
                }
            }
            PushOpenType.EVENT.name.toLowerCase() -> {

                parentActivity?.pushFragment(EventDetailFragment.newInstance(Event().apply { id = notification?.open?.id?.toLongOrNull() }), R.anim.slide_to_left_in)
            }
            PushOpenType.PLACE.name.toLowerCase() -> {

                parentActivity?.pushFragment(UniversalFeedFragment.newInstance(notification?.open?.id), R.anim.slide_to_left_in)
            }
            PushOpenType.EVENTS_LIST.name.toLowerCase() -> {

                parentActivity?.pushFragment(EventListFragment.newInstance(notification?.open?.id), R.anim.slide_to_left_in)
            }
            PushOpenType.STREAM.name.toLowerCase() -> {

                parentActivity?.let {
                    NavigationManager.getInstance(it).navigateToLiveStream(arrayListOf(Stream().apply { id = notification?.open?.id?.toLongOrNull() }))
                }
            }
            PushOpenType.USER.name.toLowerCase() -> {

                parentActivity?.let {
                    NavigationManager.getInstance(it).navigateToUser(notification?.open?.id?.toLongOrNull())
                }
            }
        }
    }

    override fun onNotificationOptionsClicked(notification: Notification?) {
        if (parentActivity == null)
            return

        val actions = notification?.actions
        if (actions == null || actions.isEmpty())
            return

        // Each action title becomes one option label, and a null title becomes an empty label.
        val dataSet = actions.map { it?.title ?: "" }.toMutableList().toTypedArray()

        DialogsManager.showOptionsBottomSheet(parentActivity, dataSet, false, false, object : OptionClickListener {
            override fun onOptionBottomSheetClicked(option: String) {
                // The chosen label is mapped back by title. If two actions share a title, the
                // first one is always used.
                val notificationAction = actions.firstOrNull { it?.title == option }

                if (notificationAction != null && notification != null) {
                    presenter?.actionNotification(notificationAction, notification)
                }
            }
        })
    }

    override fun onNotificationEnableClicked() {
        parentActivity?.let { NavigationManager.getInstance(it).navigateToAppSettings() }
    }

    // After removal, the remaining item count decides the empty state: at 0 the empty layout is
    // shown, otherwise it is hidden.
    override fun removeNotification(notification: Notification) {
        notificationAdapter?.remove(notification)

        if (notificationAdapter?.itemCount == 0)
            showEmptyNotifications()
        else
            hideEmptyNotifications()
    }

    // chatMessages is ignored. Only a positive notification count triggers a reload.
    override fun handleNewNotifications(newNotifications: Int, chatMessages: Int) {
        if (newNotifications > 0) {
            presenter?.loadNotifications()
        }
    }

    override fun showSuccessMessage(message: String?) {
        // Shows nothing when the message is null.
        message?.let { parentActivity?.showSnackBarWithAction(view, it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Unregisters so that later NotificationManager updates no longer reach this fragment
        // after its view is gone.
        NotificationManager.removeNotificationsListener(this)
    }

    companion object {
        /**
         * The arguments Bundle stays empty, and the fragment reads no arguments.
         */
        fun newInstance(): NotificationFragment {
            val args = Bundle()
            val fragment = NotificationFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
