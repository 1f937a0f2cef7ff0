/*
 * Renders the notification settings screen. onViewCreated creates the presenter and asks it for
 * settings, and the presenter calls back initSections with grouped settings. Each group becomes a
 * padded vertical block of switches inside the content layout. Toggling a switch sends that type
 * and state back through the presenter. The isTrackingChange flag is shared by all switch
 * listeners and is off while the screen is built or a switch is reset in code, so those changes
 * send nothing.
 */
package com.veltaza.feedc.screens.settings.notifications

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.children
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.NotificationSettings
import com.veltaza.feedc.push_notification.NotificationManager
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.view.BackButton

class NotificationSettingsFragment :
        BaseFragment<BaseActivity<*>, NotificationSettingsPresenter>(), NotificationSettingsView {

	override fun getLayoutResource(): Int = R.layout.screen_notification_settings

	override fun initTextFieldsRemote() {
		view?.findViewById<TextView>(R.id.toolbar_title)?.text = K.string.notifications()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		// If context is null, presenter stays null and every presenter call in this class does
		// nothing.
		presenter = context?.let { NotificationSettingsPresenter(it, this) }
		super.onViewCreated(view, savedInstanceState)

		view?.findViewById<BackButton>(R.id.back)?.setOnClickListener { parentActivity?.onBackPressed() }

		// Clears sections from an earlier build, since initSections only appends.
		view?.findViewById<LinearLayout>(R.id.content)?.removeAllViews()

		isTrackingChange = false
		presenter?.getSettings()
	}

	override fun initSections(sections: List<List<NotificationSettings>>) {

		sections.forEach {
			view?.findViewById<LinearLayout>(R.id.content)?.apply {
				val layout = LinearLayout(this@NotificationSettingsFragment.context).apply {

					val layoutParams = LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT)

					layoutParams.topMargin = resources.dp2px(8f)

					this.layoutParams = layoutParams

					orientation = LinearLayout.VERTICAL
					setBackgroundResource(R.color.background)
					setPaddingRelative(resources.dp2px(16f), 0, resources.dp2px(16f), 0)

					it.forEach {

						val switch = SwitchCompat(context)
						switch.layoutParams = LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT)
						switch.setPaddingRelative(0, switch.resources.dp2px(12f), 0, switch.resources.dp2px(12f))
						switch.setTextColor(switch.resources.getColor(R.color.textMain))
						switch.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue)
						switch.textSize = 15f
						switch.text = it.title
						// Only enabled == 1 counts as on; 0 or any other value leaves the switch
						// off.
						switch.isChecked = it.enabled == 1

						switch.setOnCheckedChangeListener { _, isChecked ->
							if (isTrackingChange) {

								// Turning on all notifications requires them to be enabled in the system first
								if (it.type == "all_notifications" && isChecked && !NotificationManager.isNotificationEnabled()) {
									// Resets the switch with tracking off so this listener ignores
									// the reset and sends no update. It then restores tracking and
									// asks the user to enable system notifications.
									isTrackingChange = false
									switch.isChecked = false
									isTrackingChange = true
									DialogsManager.showEnableNotificationDialogIfNeed(parentActivity, true)
									return@setOnCheckedChangeListener
								}
								// The all_notifications switch hides or shows every other switch,
								// matched by title.
								if (it.type == "all_notifications") updateVisibility(it.title, isChecked)
								presenter?.updateSettings(it.type, isChecked)
							}
						}
						addView(switch)
					}
				}

				addView(layout)
			}
		}

		// Tracking starts only after every switch exists and has its initial state.
		isTrackingChange = true
	}

	override fun updateVisibility(excludeTitle: String?, isShow: Boolean) {
		// Looks two levels down: first the section groups in content, then their children. A
		// switch is left alone only if its text equals excludeTitle, so with a null title every
		// switch is hidden or shown.
		view?.findViewById<LinearLayout>(R.id.content)?.children?.filter { v -> v is ViewGroup }?.flatMap { p -> (p as ViewGroup).children }
				?.filter { it is SwitchCompat && it.text != excludeTitle }
				?.forEach {
					if (isShow) it.visible() else it.gone()
				}
	}

	override fun showLoader() {
		view?.findViewById<ProgressBar>(R.id.loader)?.visible()
		super.showLoader()
	}

	override fun hideLoader() {
		view?.findViewById<ProgressBar>(R.id.loader)?.gone()
		super.hideLoader()
	}

	var isTrackingChange = false
}
