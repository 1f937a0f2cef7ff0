/*
 * Shows the security and privacy settings screen: links to the blocked and hidden user lists, a
 * sensitive-content switch and a chooser for who may send messages. onViewCreated creates the
 * SecurityPresenter, fills the views from ConfigManager's cached user through setData, then wires
 * the click and toggle handlers. Switch toggles and bottom-sheet choices are passed to the
 * presenter, which wraps the message-permission request in showLoader and hideLoader and calls
 * setData again after it succeeds. isTrackingChanges is shared by setData and the switch listener,
 * so that a refresh is not sent back as an update.
 */
package com.veltaza.feedc.screens.settings.security

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.SwitchCompat

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.enums.BlackListType
import com.veltaza.feedc.models.enums.ChatRestriction
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.options.OptionClickListener
import com.veltaza.feedc.screens.settings.black_list.BlackListFragment
import com.veltaza.feedc.utils.view.BackButton

import me.grantland.widget.AutofitTextView

class SecurityFragment : BaseFragment<BaseActivity<*>, SecurityPresenter>(), SecurityView {

    // Off while setData fills the views, so programmatic switch changes are not sent to the server
    private var isTrackingChanges = false

    override fun getLayoutResource(): Int {
        return R.layout.screen_security_settings
    }

    /**
     * Labels come from K.string rather than from layout text. When
     * SharedPreferenceManager.isOnline() is false, the blocked-list, hidden-list and
     * message-restriction rows are hidden, and the sensitive-content switch stays visible.
     */
    override fun initTextFieldsRemote() {
        requireView().findViewById<TextView>(R.id.toolbar_title)?.text = K.string.securityPrivacy()
        requireView().findViewById<TextView>(R.id.blocked_list_title)?.text = K.string.blockedUsersList()
        requireView().findViewById<TextView>(R.id.hidden_list_title)?.text = K.string.hiddenUsersList()
        requireView().findViewById<AutofitTextView>(R.id.message_restriction_label)?.text = K.string.whoCanMessageMe()
        requireView().findViewById<SwitchCompat>(R.id.sensitive_content)?.text = K.string.hideSensitiveContent()

        if (!SharedPreferenceManager.isOnline()) {
            requireView().findViewById<LinearLayout>(R.id.blocked_list)?.gone()
            requireView().findViewById<LinearLayout>(R.id.hidden_list)?.gone()

            requireView().findViewById<LinearLayout>(R.id.message_restriction)?.gone()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // When the fragment has no context, presenter stays null, and every presenter call below
        // uses ?. so those calls then do nothing.
        presenter = context?.let { SecurityPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)

        // The first fill uses the user model already cached in ConfigManager, with no network
        // request.
        setData(ConfigManager.getUserModel())

        requireView().findViewById<BackButton>(R.id.back)?.setOnClickListener { parentActivity?.onBackPressed() }
        requireView().findViewById<LinearLayout>(R.id.blocked_list)?.setOnClickListener { parentActivity?.pushFragment(BlackListFragment.newInstance(BlackListType.BLOCKED_USERS), R.anim.slide_to_left_in) }
        requireView().findViewById<LinearLayout>(R.id.hidden_list)?.setOnClickListener { parentActivity?.pushFragment(BlackListFragment.newInstance(BlackListType.HIDDEN_USERS), R.anim.slide_to_left_in) }

        // This listener also fires when setData sets isChecked in code, which is why the
        // isTrackingChanges guard is needed.
        requireView().findViewById<SwitchCompat>(R.id.sensitive_content)?.setOnCheckedChangeListener { _, isChecked ->
            if (isTrackingChanges) {
                presenter?.updateSensitiveContent(isChecked)
            }
        }

        requireView().findViewById<LinearLayout>(R.id.message_restriction)?.setOnClickListener {
            // With no parent activity, the tap is ignored and no sheet is shown.
            if (parentActivity != null) {
                val options = arrayOf(K.string.everyone(), K.string.contactsOnly(), K.string.noOne())
                DialogsManager.showOptionsBottomSheet(parentActivity, options, onOptionClicked = object : OptionClickListener {
                    // The sheet returns only the chosen label, so it is matched back to a
                    // ChatRestriction by comparing it with the same K.string values. A string that
                    // matches none of the three sends nothing.
                    override fun onOptionBottomSheetClicked(option: String) {
                        if (option == K.string.everyone()) {
                            presenter?.updateMessagePermission(ChatRestriction.EVERYONE)
                        } else if (option == K.string.contactsOnly()) {
                            presenter?.updateMessagePermission(ChatRestriction.CONTACTS)
                        } else if (option == K.string.noOne()) {
                            presenter?.updateMessagePermission(ChatRestriction.NOBODY)
                        }
                    }
                })
            }
        }
    }

    /**
     * The flag is cleared before the switch is set and restored only at the end, so the check
     * change made here never reaches updateSensitiveContent. The switch reads
     * ConfigManager.hideSensitiveContent, not the passed userModel.
     */
    override fun setData(userModel: UserModel?) {
        isTrackingChanges = false
        requireView().findViewById<SwitchCompat>(R.id.sensitive_content)?.isChecked = ConfigManager.hideSensitiveContent

        requireView().findViewById<AutofitTextView>(R.id.message_restriction_value)?.text =
                when {
                    // chatPermission is compared with the lowercase enum name, for example
                    // "contacts" for CONTACTS. A null user or any other value shows the "everyone"
                    // label.
                    userModel?.chatPermission == ChatRestriction.NOBODY.name.lowercase() -> K.string.noOne()
                    userModel?.chatPermission == ChatRestriction.CONTACTS.name.lowercase() -> K.string.contactsOnly()
                    else -> K.string.everyone()
                }
        isTrackingChanges = true
    }

    /**
     * Shows this screen's own ProgressBar and then also applies the base loader behaviour.
     */
    override fun showLoader() {
        requireView().findViewById<ProgressBar>(R.id.loader)?.visible()
        super.showLoader()
    }

    override fun hideLoader() {
        requireView().findViewById<ProgressBar>(R.id.loader)?.gone()
        super.hideLoader()
    }

}
