/*
 * Runs the settings screen: it fills every label with text from K.string, hides the entries that
 * need an online session when SharedPreferenceManager reports offline, and wires each row to a
 * pushed fragment, a browser page, a new activity, a dialog or a presenter call. The presenter is
 * created in onViewCreated and reports back through the SettingsView methods here: setCacheSize,
 * navigateToChat, showLoader and hideLoader. A successful reporting result arriving in
 * onActivityResult is passed to the presenter as a problem report.
 */
package com.veltaza.feedc.screens.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.application.LocationManager
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.application.PermissionManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.startActivityWithAnimResID
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.enums.ReportScreenType
import com.veltaza.feedc.screens.reporting.ReportingActivity
import com.veltaza.feedc.screens.settings.account.AccountSettingsFragment
import com.veltaza.feedc.screens.settings.app_settings.AppSettingsFragment
import com.veltaza.feedc.screens.settings.notifications.NotificationSettingsFragment
import com.veltaza.feedc.screens.settings.obs.ObsStreamActivity
import com.veltaza.feedc.screens.settings.profile.ProfileFragment
import com.veltaza.feedc.screens.settings.security.SecurityFragment
import com.veltaza.feedc.utils.SystemUtils
import kotlinx.android.synthetic.main.fragment_settings.*

class SettingsFragment : BaseFragment<BaseActivity<*>, SettingsPresenter>(), SettingsView {

    companion object {
        /**
         * Takes no arguments, so the fragment needs no bundle to be built.
         */
        fun newInstance(): SettingsFragment {
            return SettingsFragment()
        }
    }

    // Every view is reached by a safe call, so a missing view is skipped instead of throwing. The
    // offline branch hides the profile, account, notifications, OBS, support and logout entries;
    // app settings, security, about, invite and cache stay visible.
    override fun initTextFieldsRemote() {
        enable_location_title?.text = K.string.settingsEnableLocationTitle()
        enable_location_subtitle?.text = K.string.settingsEnableLocationSubtitle()
        enable_location_button?.text = K.string.settingsEnableLocationTitle()
        // capitalize upper-cases only the first character, so a lower-case settings string becomes
        // a title.
        toolbar_title?.text = K.string.settings().capitalize()
        general_title?.text = K.string.general()
        profile_details?.text = K.string.profileDetails()
        account_settings?.text = K.string.accountSettings()
        security_privacy?.text = K.string.securityPrivacy()
        app_settings?.text = K.string.appSettings()
        notifications?.text = K.string.notifications()
        support_title?.text = K.string.support()
        report_problem?.text = K.string.reportProblem()
        send_feedback?.text = K.string.sendFeedback()
        help_center?.text = K.string.helpCenter()
        about_title?.text = K.string.about()
        about_feedc?.text = K.string.aboutFeedc()
        terms_of_use?.text = K.string.termsOfUse()
        privacy_policy?.text = K.string.privacyPolicy()
        invite_label?.text = K.string.invite()
        invite_title?.text = K.string.inviteFriends()
        invite_subtitle?.text = K.string.inviteFriendsDescription()
        cache_label?.text = K.string.clear()
        cache_title?.text = K.string.cache()
        logout?.text = K.string.logout()
        obs_text?.text = K.string.obsStream()
        if (!SharedPreferenceManager.isOnline()) {
            profile_details_button?.gone()
            account_settings_button?.gone()
            account_settings_button?.gone()
            notifications_button?.gone()
            obs_button?.gone()
            support_menu?.gone()
            logout?.gone()
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.fragment_settings
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Assigned before super.onViewCreated so the presenter already exists when that call runs.
        // With a null context it stays null, and every presenter call below then does nothing.
        presenter = if (context != null) SettingsPresenter(context!!, this) else null
        super.onViewCreated(view, savedInstanceState)
        // The location prompt is shown only while permission is missing; once granted, the card is
        // hidden on every view creation.
        if (PermissionManager.isLocationPermissionEnabled(parentActivity)) enable_location_card?.gone()
        SystemUtils.attachServerChangeModeView(parentActivity, toolbar_title)
        // The size comes back asynchronously through setCacheSize, which writes it into
        // cache_subtitle.
        presenter?.initCacheSize()
        cache_card?.setOnClickListener {
            // The cache is cleared only from the positive-button callback; the negative button
            // gets null and just closes the alert.
            parentActivity?.let { activity -> DialogsManager.showAlert(activity, null, K.string.clearCacheTitle(), K.string.yes(), K.string.no(), { presenter?.clearCache() }, null) }
        }
        enable_location_button?.setOnClickListener {
            // The success callback both hides the prompt card and starts LocationManager, so a
            // granted permission takes effect without reopening the screen.
            PermissionManager.requestLocationPermission(parentActivity, { enable_location_card?.gone(); LocationManager.onStart(null) })
        }
        back?.setOnClickListener { parentActivity?.onBackPressed() }
        profile_details_button?.setOnClickListener { parentActivity?.pushFragment(ProfileFragment(), R.anim.slide_to_left_in) }
        account_settings_button?.setOnClickListener { parentActivity?.pushFragment(AccountSettingsFragment(), R.anim.slide_to_left_in) }
        app_settings_button?.setOnClickListener { parentActivity?.pushFragment(AppSettingsFragment(), R.anim.slide_to_left_in) }
        // The popup is attached to the activity's fragment manager, not this fragment's child
        // manager.
        invite_card?.setOnClickListener { parentActivity?.let { activity -> InvitePopup.newInstance().show(activity.supportFragmentManager) } }
        logout?.setOnClickListener { presenter?.logout() }
        privacy_policy_button?.setOnClickListener { parentActivity?.let { activity -> NavigationManager.getInstance(activity).navigateToBrowser("https://app.example/privacy", K.string.privacyPolicy()) } }
        security_privacy_button?.setOnClickListener { parentActivity?.pushFragment(SecurityFragment(), R.anim.slide_to_left_in) }
        terms_of_use_button?.setOnClickListener { parentActivity?.let { activity -> NavigationManager.getInstance(activity).navigateToBrowser("https://app.example/terms", K.string.termsOfUse()) } }
        // Help center and feedback do not navigate directly; the presenter resolves a chat ID
        // first and then calls navigateToChat.
        help_center_button?.setOnClickListener { presenter?.getHelpCenterChatID() }
        send_feedback_button?.setOnClickListener { presenter?.getFeedbackChatID() }
        report_problem_button?.setOnClickListener { parentActivity?.let { activity -> NavigationManager.getInstance(activity).navigateToReportReason(ReportScreenType.REPORT_PROBLEM) } }
        notifications_button?.setOnClickListener { parentActivity?.pushFragment(NotificationSettingsFragment(), R.anim.slide_to_left_in) }
        obs_button?.setOnClickListener { parentActivity?.let { activity -> activity.startActivityWithAnimResID(Intent(activity, ObsStreamActivity::class.java), R.anim.slide_to_left_in) } }
    }

    // Called by the presenter after initCacheSize or clearCache with a ready-made display string.
    override fun setCacheSize(sizeString: String) {
        cache_subtitle?.text = sizeString
    }

    // Does nothing if the fragment has already lost its activity when the presenter answers.
    override fun navigateToChat(chatID: Long) {
        parentActivity?.let { activity -> NavigationManager.getInstance(activity).navigateToChat(chatID, null, true) }
    }

    // Only a result tagged with ReportingActivity.REQUEST_CODE and RESULT_OK is handled. For
    // example, reason "spam" with no text sends ("spam", null) to the presenter, while a missing
    // or empty reason sends nothing.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ReportingActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val reportCategory = data?.getStringExtra("reason")
            val reportText = data?.getStringExtra("text")
            if (reportCategory != null && reportCategory.isNotEmpty())
                presenter?.reportProblem(reportCategory, reportText)
        }
    }

    // Shows this screen's own loader view before the base class's loading behaviour runs;
    // hideLoader below undoes it in the same order.
    override fun showLoader() {
        loader?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        loader?.gone()
        super.hideLoader()
    }
}
