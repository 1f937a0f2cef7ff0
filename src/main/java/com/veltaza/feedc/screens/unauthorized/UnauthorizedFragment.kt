/*
 * Shows a full-screen prompt for users who are not signed in. It offers Facebook sign-in or a move
 * to the startup screen, with an optional toolbar holding back and settings buttons. newInstance
 * packs the title, subtitle, image and toolbar flags into the arguments bundle, and
 * initTextFieldsRemote reads them back to set toolbar visibility and fill the UnauthorizedView
 * widget. onViewCreated creates the presenter and a Facebook CallbackManager; the connect-account
 * click hands that manager to the presenter, and onActivityResult feeds it the activity results
 * that come back. The navigation methods go through NavigationManager using the host activity and
 * do nothing when there is none.
 */
package com.veltaza.feedc.screens.unauthorized

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.facebook.CallbackManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseFragment
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible

class UnauthorizedFragment() : BaseFragment<BaseActivity<*>, UnauthorizedPresenter>(), UnauthorizedView {

    /**
     * Argument keys shared by newInstance and initTextFieldsRemote. If one side changes without
     * the other, the value is read back as its default.
     */
    companion object {
        const val TITLE_EXTRA = "title"
        const val SUBTITLE_EXTRA = "subtitle"
        const val IMAGE_EXTRA = "imageResId"
        const val BACK_BUTTON = "back_button"
        const val SETTINGS_EXTRA = "settings_button"

        fun newInstance(
            title: String? = null,
            subtitle: String? = null,
            imageResId: Int? = null,
            backButton: Boolean = false,
            settingsButton: Boolean = false
        ): UnauthorizedFragment {
            return UnauthorizedFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE_EXTRA, title)
                    putString(SUBTITLE_EXTRA, subtitle)
                    putBoolean(BACK_BUTTON, backButton)
                    putBoolean(SETTINGS_EXTRA, settingsButton)
                    // The image is stored only when given. When it is absent, getInt later returns
                    // the Bundle default of 0, so newInstance() with no image ends up with
                    // imageResId 0.
                    imageResId?.let { putInt(IMAGE_EXTRA, it) }
                }
            }
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_unauthorized
    }

    private var callbackManager: CallbackManager? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Built from the fragment's context before the base call. With no context it stays null,
        // and every presenter?. call below is skipped.
        presenter = context?.let { UnauthorizedPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        // Created each time the view is built. The connect-account click and onActivityResult both
        // depend on it, and results that arrive before this point are dropped by the null check.
        callbackManager = CallbackManager.Factory.create()

        // Back delegates to the host activity's onBackPressed and does nothing while the fragment
        // has no parent activity.
        requireView().findViewById<ImageView>(R.id.back)?.apply {
            setOnClickListener {
                parentActivity?.let {
                    it.onBackPressed()
                }
            }
        }

        requireView().findViewById<ImageView>(R.id.settings)?.apply {
            setOnClickListener {
                parentActivity?.let {
                    NavigationManager.getInstance(it).navigateToSettings()
                }
            }
        }
    }

    override fun initTextFieldsRemote() {
        val showSettings = arguments?.getBoolean(SETTINGS_EXTRA, false) ?: false
        val showBackButton = arguments?.getBoolean(BACK_BUTTON, false) ?: false

        // The toolbar is only shown when at least one of its buttons is requested
        if (!showBackButton && !showSettings) {
            requireView().findViewById<FrameLayout>(R.id.toolbar)?.apply {
                gone()
            }
        } else {
            requireView().findViewById<FrameLayout>(R.id.toolbar)?.apply {
                visible()
            }

            // Example: backButton true and settingsButton false give a visible toolbar with back
            // shown and settings gone.
            if (showBackButton) {
                requireView().findViewById<ImageView>(R.id.back)?.apply {
                    visible()
                }
            } else {
                requireView().findViewById<ImageView>(R.id.back)?.apply {
                    gone()
                }
            }

            if (showSettings) {
                requireView().findViewById<ImageView>(R.id.settings)?.apply {
                    visible()
                }
            } else {
                requireView().findViewById<ImageView>(R.id.settings)?.apply {
                    gone()
                }
            }
        }

        // The connect-account handler returns early unless both the CallbackManager and the host
        // activity exist, and its !! assertions rely on that check. The sign-in result then
        // reaches the manager through onActivityResult.
        requireView().findViewById<com.veltaza.feedc.utils.view.UnauthorizedView>(R.id.unauthorizedView)?.apply {
            initView(
                context = parentActivity,
                title = arguments?.getString(TITLE_EXTRA),
                subtitle = arguments?.getString(SUBTITLE_EXTRA),
                imageResId = arguments?.getInt(IMAGE_EXTRA) ?: 0,
                onConnectAccountClick = {
                    if (callbackManager == null || parentActivity == null) return@initView
                    presenter?.loginWithFacebook(parentActivity!!, callbackManager!!)
                },
                onLoginClick = {
                    navigateToLogin()
                }
            )
        }
    }

    override fun navigateToMainScreen() {
        hideLoader()
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToMainScreen(null)
        }
    }

    /**
     * Passes true to navigateToSignUp and does nothing when detached from an activity.
     */
    override fun navigateToLinkLocation() {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToSignUp(true)
        }
    }

    override fun navigateToLogin() {
        parentActivity?.let {
            NavigationManager.getInstance(it).navigateToStartup()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwards each activity result to the Facebook CallbackManager so that a sign-in started
        // from the connect-account click reaches its callbacks. Before onViewCreated the manager
        // is null and the result is ignored.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }
}
