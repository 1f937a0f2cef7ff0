/*
 * Bottom-sheet version of the unauthorized prompt, offering Facebook sign-in or the startup screen
 * without a toolbar. newInstance stores the title, subtitle and optional image in the arguments,
 * and initTextFieldsRemote passes them to the UnauthorizedView widget. onViewCreated builds the
 * presenter and a Facebook CallbackManager; the connect-account click passes that manager on, and
 * onActivityResult feeds it.
 */
package com.veltaza.feedc.screens.unauthorized

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.facebook.CallbackManager
import com.veltaza.feedc.R
import com.veltaza.feedc.application.NavigationManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment

class UnauthorizedPopup() : BaseBottomSheetFragment<BaseActivity<*>, UnauthorizedPresenter>(), UnauthorizedView {

    companion object {
        const val TITLE_EXTRA = "title"
        const val SUBTITLE_EXTRA = "subtitle"
        const val IMAGE_EXTRA = "imageResId"

        /**
         * When no image is given, no IMAGE_EXTRA key is stored, so the later getInt returns 0.
         */
        fun newInstance(
            title: String? = null,
            subtitle: String? = null,
            imageResId: Int? = null
        ): UnauthorizedPopup {
            return UnauthorizedPopup().apply {
                arguments = createBundle().apply {
                    putString(TITLE_EXTRA, title)
                    putString(SUBTITLE_EXTRA, subtitle)
                    imageResId?.let { putInt(IMAGE_EXTRA, it) }
                }
            }
        }
    }

    override fun getLayoutResource(): Int {
        return R.layout.screen_unauthorized_popup
    }

    private var callbackManager: CallbackManager? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // With no context the presenter stays null, and the connect-account click then does
        // nothing.
        presenter = context?.let { UnauthorizedPresenter(it, this) }
        super.onViewCreated(view, savedInstanceState)
        callbackManager = CallbackManager.Factory.create()
    }

    override fun initTextFieldsRemote() {
        // The connect-account click returns early unless both the CallbackManager and the host
        // activity exist, which guards its !! assertions.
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

        // Delivers results to the Facebook CallbackManager created in onViewCreated; they are
        // ignored while it is still null.
        callbackManager?.onActivityResult(requestCode, resultCode, data)
    }
}
