/*
 * Builds and shows the app's alert dialogs, bottom sheets and popups from one singleton, and each
 * entry point quietly does nothing when it is given a null activity. Two flags on the object
 * persist for the life of the process and record whether the unauthorized popup and the
 * enable-notifications popup have been shown. The two options methods check
 * SharedPreferenceManager.isOnline first and show the unauthorized popup instead when offline,
 * which also sets the startup flag. showAlert delegates to createAlert and only shows the dialog
 * it returns, while showPollLengthDialog turns three wheel-picker positions into one duration in
 * milliseconds.
 */
package com.veltaza.feedc.application

import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.aigestudio.wheelpicker.WheelPicker
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.daysLingvo
import com.veltaza.feedc.extensions.hoursLingvo
import com.veltaza.feedc.extensions.minutesShortLingvo
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.screens.options.OptionsPopup
import com.veltaza.feedc.screens.permissions.EnableNotificationsPopup
import com.veltaza.feedc.screens.unauthorized.UnauthorizedPopup
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.view.AcceptPrivacyPolicyDialog
import com.veltaza.feedc.utils.view.UpdateAppDialog

object DialogsManager {
    /**
     * Set to true by showUnauthorizedPopup, including calls routed from the options methods, and
     * never reset inside this object.
     */
    var startupUnauthorizedPopupShown = false

    fun showUnauthorizedPopup(activity: BaseActivity<*>) {
        UnauthorizedPopup.newInstance(K.string.unauthorizedTitle()).show(activity.supportFragmentManager)
        // The flag is set after the show call whether or not the popup actually appears.
        startupUnauthorizedPopupShown = true
    }

    fun showUpdateAppDialog(activity: BaseActivity<*>?) {
        activity?.let {
            UpdateAppDialog(it, it).show()
        }
    }

    fun showUpdatedPrivacyPolicyDialog(activity: BaseActivity<*>?) {
        activity?.let {
            AcceptPrivacyPolicyDialog(it, it).show()
        }
    }

    /**
     * Once this is true, only a call with force set to true can show the popup again, because
     * nothing here resets it.
     */
    private var isEnableNotificationPopupShown: Boolean = false
    fun showEnableNotificationDialogIfNeed(activity: FragmentActivity?, force: Boolean = false) {
        // All three conditions must hold: notifications are disabled, the popup has not been shown
        // yet or force is true, and an activity exists. For example, a second call without force
        // while notifications are still off does nothing.
        if (!NotificationManager.isNotificationEnabled && (!isEnableNotificationPopupShown || force)
            && activity != null) {
            EnableNotificationsPopup.newInstance().show(activity.supportFragmentManager)
            isEnableNotificationPopupShown = true
        }
    }

    fun showLocationServicesOffDialog(activity: BaseActivity<*>?) {
        activity?.let {
            // The dialog is not cancelable, so the user must leave through one of the two buttons.
            AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(K.string.locationAndroidOff())
                .setNegativeButton(K.string.cancel()) { di, _ ->
                    di.dismiss()
                }
                .setPositiveButton(K.string.settings()) { di, _ ->
                    NavigationManager.getInstance(it).navigateToLocationSettings()
                    di.dismiss()
                }
                .show()
        }
    }

    fun showRateDialog(activity: BaseActivity<*>?) {
        // Returns without a dialog when the activity is null or already finishing.
        if (activity != null && !activity.isFinishing) {
            AlertDialog.Builder(activity)
                .setTitle(K.string.rateAppTitle())
                .setCancelable(false)
                .setMessage(K.string.rateAppSubtitle())
                .setPositiveButton(K.string.rateAppAction()) { dialog, _ ->
                    dialog?.dismiss()
                    // The dialog is dismissed before navigating to the store page.
                    NavigationManager.getInstance(activity).navigateToGooglePlay()
                }
                .setNegativeButton(K.string.rateAppCancel()) { dialog, _ ->
                    dialog?.dismiss()
                }
                .show()
        }
    }

    fun createAlert(
        activity: FragmentActivity?,
        title: String?,
        message: String?,
        positiveButtontext: String?,
        negativeButtontext: String?,
        onPositiveButtonClicked: (() -> Unit)? = null,
        onNegativeButtonClicked: (() -> Unit)? = null
    ): AlertDialog? {
        return activity?.let {
            // This inner return exits createAlert directly, and the outer let yields null when the
            // activity is null.
            return AlertDialog.Builder(activity)
                .apply {
                    title?.let { setTitle(title) }
                    message?.let { setMessage(message) }
                    // A null button text omits that button even if its callback is supplied, so
                    // the callback can never run.
                    positiveButtontext?.let {
                        setPositiveButton(positiveButtontext) { dialog, _ ->
                            dialog.dismiss()
                            // The dialog is dismissed before the caller's callback runs.
                            onPositiveButtonClicked?.invoke()
                        }
                    }
                    negativeButtontext?.let {
                        setNegativeButton(negativeButtontext) { dialog, _ ->
                            dialog.dismiss()
                            onNegativeButtonClicked?.invoke()
                        }
                    }
                    // Back presses and outside touches cannot close the dialog, so only the
                    // buttons can.
                    setCancelable(false)
                }
                .create()
        }
    }

    fun showAlert(
        activity: FragmentActivity?,
        title: String?,
        message: String?,
        positiveButtontext: String?,
        negativeButtontext: String? = null,
        onPositiveButtonClicked: (() -> Unit)? = null,
        onNegativeButtonClicked: (() -> Unit)? = null
    ) {
        createAlert(
            activity,
            title,
            message,
            positiveButtontext,
            negativeButtontext,
            onPositiveButtonClicked,
            onNegativeButtonClicked
        )
            ?.let {
                // This does nothing when createAlert returned null because there was no activity.
                it.show()
            }
    }

    fun showOptionsAlert(
        activity: BaseActivity<*>?,
        items: Array<String>,
        onOptionClicked: ((Int) -> Unit)
    ) {
        // When offline, the unauthorized popup replaces the list, and it also sets
        // startupUnauthorizedPopupShown.
        if (!SharedPreferenceManager.isOnline) {
            activity?.let {
                showUnauthorizedPopup(it)
            }
        } else {
            activity?.let {
                AlertDialog.Builder(it)
                    .setItems(items) { dialog, which ->
                        dialog.dismiss()
                        // which is the index of the tapped entry in items.
                        onOptionClicked(which)
                    }
                    .show()
            }
        }

    }

    fun showOptionsBottomSheet(
        activity: BaseActivity<*>?,
        items: Array<String>,
        isDarkTheme: Boolean = false,
        force: Boolean = false,
        onOptionClicked: OptionClickListener
    ) {
        // force skips the online check, so with force true an offline user still sees the
        // OptionsPopup.
        if (!force && !SharedPreferenceManager.isOnline) {
            activity?.let {
                showUnauthorizedPopup(it)
            }
        } else {
            activity?.let {
                OptionsPopup.newInstance(items, isDarkTheme, onOptionClicked).show(it.supportFragmentManager)
            }
        }
    }

    fun showServerModeDialog(activity: BaseActivity<*>?) {
        activity?.let {
            // Read once when the dialog is built. Both the button label and the value written back
            // on confirm use this snapshot.
            val isRelease = SharedPreferenceManager.isRelease
            AlertDialog.Builder(activity)
                .setCancelable(false)
                .setTitle("Info")
                .setMessage(
                    "Version Name: 2.20\n" +
                            "Version Code: 248\n" +
                            "User ID: ${SharedPreferenceManager.userId}"
                )
                .setPositiveButton(if (isRelease) "Change  to Debug" else "Change to Release") { dialog, _ ->
                    SystemUtils.switchServer {
                        // Dismissal, the flag flip and the restart run only inside the callback
                        // passed to SystemUtils.switchServer.
                        dialog?.dismiss()
                        // The inverted mode is stored before App.restart so that the restarted app
                        // reads the new value.
                        SharedPreferenceManager.isRelease = !isRelease
                        App.restart()
                    }
                }
                .setNegativeButton("OK") { dialog, _ ->
                    dialog?.dismiss()
                }
                .show()
        }
    }

    fun showPollLengthDialog(activity: FragmentActivity?, onLengthMillisSelected: ((Long) -> Unit)?) {
        activity?.let {
            AlertDialog.Builder(activity).apply {

                val v: View = activity.layoutInflater.inflate(R.layout.screen_poll_length, null, false)
                setView(v)

                // The pickers are nullable, and a missing picker contributes 0 to the computed
                // duration.
                val daysPicker: WheelPicker? = v.findViewById(R.id.days_picker)
                val hoursPicker: WheelPicker? = v.findViewById(R.id.hours_picker)
                val minutespicker: WheelPicker? = v.findViewById(R.id.minutes_picker)

                val days = mutableListOf<String>()
                val hours = mutableListOf<String>()
                val minutes = mutableListOf<String>()

                // The range 0..7 yields 8 entries, so each wheel position equals its count of
                // days. The hour and minute lists work the same way.
                for (i in 0..7) {
                    days.add("$i ${i.daysLingvo()}")
                }
                for (i in 0..23) {
                    hours.add("$i ${i.hoursLingvo()}")
                }
                for (i in 0..59) {
                    minutes.add("$i ${i.minutesShortLingvo()}")
                }

                daysPicker?.setData(days)
                hoursPicker?.setData(hours)
                minutespicker?.setData(minutes)

                daysPicker?.setOnWheelChangeListener(object : WheelPicker.OnWheelChangeListener {
                    override fun onWheelScrolled(offset: Int) {}

                    override fun onWheelSelected(position: Int) {
                        // Choosing the last day value resets hours and minutes to zero
                        if (position == days.size - 1) {
                            // The last day entry is at position 7 (days.size - 1). Selecting it
                            // scrolls hours and minutes back to 0 with animation, capping the
                            // length at exactly 7 days.
                            hoursPicker?.setSelectedItemPosition(0, true)
                            minutespicker?.setSelectedItemPosition(0, true)
                        }
                    }

                    override fun onWheelScrollStateChanged(state: Int) {}
                })

                setPositiveButton(K.string.ok()) { dialog, _ ->
                    val daysLength = (daysPicker?.currentItemPosition ?: 0) * DateUtils.DAY_MILLIS
                    val hoursLength = (hoursPicker?.currentItemPosition ?: 0) * DateUtils.HOUR_MILLIS
                    val minutesLength = (minutespicker?.currentItemPosition ?: 0) * DateUtils.MINUTE_MILLIS
                    onLengthMillisSelected?.invoke(daysLength + hoursLength + minutesLength)
                    dialog.dismiss()
                }

                // The dialog opens preset to one day, selected without animation.
                daysPicker?.setSelectedItemPosition(1, false)

            }.create().apply {
                // The window exists only after create(), so the background is set here, just
                // before showing.
                window?.setBackgroundDrawableResource(R.color.controlsBackground)
                show()
            }
        }
    }
}
