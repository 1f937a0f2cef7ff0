/*
 * Provides a base activity that themes itself, hosts FragNav stack navigation and tells
 * BaseFragment screens when they are shown or hidden. onCreate applies the app theme, registers
 * itself with App, records the dark-mode state, picks the status bar style, sets the layout and
 * then calls initTextFieldsRemote. The push, pop, replace and clear methods do nothing until
 * initFragmentNavigation has created the controller. The controller's transaction callbacks and
 * onResume/onPause drive onFragmentVisible and onFragmentHidden on the fragments. Activity results
 * go to the bottom sheet, the current fragment and the pager adapter, and onDestroy clears and
 * destroys the presenter.
 */
package com.veltaza.feedc.base

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.extensions.blockUserInteraction
import com.veltaza.feedc.extensions.disableRepeatClicks
import com.veltaza.feedc.extensions.getContentView
import com.veltaza.feedc.extensions.hideSoftKeyboard
import com.veltaza.feedc.extensions.setDarkStatusBar
import com.veltaza.feedc.extensions.setLightStatusBar
import com.veltaza.feedc.extensions.showSnackBarError
import com.veltaza.feedc.extensions.unBlockUserInteraction
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.main.MainActivity
import com.veltaza.feedc.utils.SystemUtils
import com.ncapdevi.fragnav.FragNavController
import com.ncapdevi.fragnav.FragNavController.TransactionType
import com.ncapdevi.fragnav.FragNavTransactionOptions

/**
 * T is the presenter type, which this class only clears and destroys in onDestroy.
 */
abstract class BaseActivity<T : BasePresenter<*>> : AppCompatActivity(), BaseView, FragNavController.TransactionListener {

    var navigationController: FragNavController? = null
    @JvmName("getNavigationControllerOrNull") fun getNavigationController() = navigationController
    /**
     * Holds the dark-mode state seen at creation, so onConfigurationChanged can tell whether it
     * has changed since.
     */
    private var isDarkMode: Boolean? = null
    var isKeyboardVisible = false
    var presenter: T? = null
    @JvmName("assignPresenter") fun setPresenter(presenter: T?) { this.presenter = presenter }
    var bottomSheetFragment: BaseBottomSheetFragment<*, *>? = null
    protected var pagerAdapter: BaseFragmentPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate and before any layout is set.
        SystemUtils.applyAppTheme()
        App.setCurrentActivity(this)
        isDarkMode = ConfigManager.isDarkMode(this)
        super.onCreate(savedInstanceState)

        if (ConfigManager.isDarkMode(this)) {
            setDarkStatusBar()
        } else {
            setLightStatusBar()
        }

        // A subclass that returns 0 gets no content view from this class.
        if (getLayoutResource() != 0) {
            setContentView(getLayoutResource())
        }

        initTextFieldsRemote()
    }

    abstract fun getLayoutResource(): Int

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Restarts the app only when the current dark-mode state differs from the one recorded in
        // onCreate and the chosen theme is Theme.NONE.
        if (isDarkMode != ConfigManager.isDarkMode(this) && ConfigManager.theme == Theme.NONE) {
            App.restart()
        }
    }

    override fun onResume() {
        super.onResume()
        App.setCurrentActivity(this)
        (navigationController?.currentFrag as? BaseFragment<*, *>)?.onFragmentVisible()
    }

    override fun onPause() {
        super.onPause()
        (navigationController?.currentFrag as? BaseFragment<*, *>)?.onFragmentHidden()
    }

    fun initFragmentNavigation(resIdOfContainer: Int,
                               rootListener: FragNavController.RootFragmentListener?,
                               listener: FragNavController.TransactionListener?) {
        navigationController = FragNavController(supportFragmentManager, resIdOfContainer).apply {
            rootFragmentListener = rootListener
            defaultTransactionOptions = FragNavTransactionOptions.newBuilder().allowStateLoss(true).build()
            fragmentHideStrategy = 1
            // Falls back to this activity so that onFragmentTransaction and onTabTransaction send
            // the visibility callbacks.
            transactionListener = listener ?: this@BaseActivity
        }
    }



    /**
     * Index 0 of a tab's stack is its root fragment; the result is null when no controller exists.
     */
    fun getCurrentRoot(index: Int): Fragment? = navigationController?.getStack(index)?.get(0)

    open fun pushFragment(fragment: Fragment, enterAnimResId: Int = R.anim.slide_to_left_in) {
        hideSoftKeyboard()
        disableRepeatClicks()

        // With the default enter animation the outgoing fragment plays background_to_left; with
        // any other enter animation it uses stay.
        val exitAnimResId = if (enterAnimResId == R.anim.slide_to_left_in) {
            R.anim.background_to_left
        } else {
            R.anim.stay
        }

        navigationController?.apply {
            pushFragment(fragment, FragNavTransactionOptions.newBuilder().apply {
                customAnimations(enterAnimResId, exitAnimResId, 0, 0)
                allowStateLoss(true)
            }.build())
        }
    }

    open fun popFragment(exitAnimResId: Int = R.anim.slide_to_right_out) {
        hideSoftKeyboard()
        // With the default exit animation the revealed fragment plays background_to_right;
        // otherwise it has no animation (0).
        val enterAnimResId = if (exitAnimResId == R.anim.slide_to_right_out) {
            R.anim.background_to_right
        } else {
            0
        }
        // Any failure while popping is logged and swallowed, so a back press cannot crash here.
        try {
            navigationController?.apply {
                popFragment(FragNavTransactionOptions.newBuilder().apply {
                    customAnimations(0, 0, enterAnimResId, exitAnimResId)
                    allowStateLoss(true)
                }.build())
            }
        } catch (e: Throwable) {
            Log.e("BaseActivity", "popFragment failed", e)
        }
    }

    /**
     * Returns false when there is no controller, since null == false is false.
     */
    fun canPopFragment(): Boolean  = navigationController?.isRootFragment == false

    open fun replaceFragment(fragment: Fragment, enterAnimResId: Int = 0, exitAnimResId: Int = 0) {
        hideSoftKeyboard()
        navigationController?.apply {
            replaceFragment(fragment, FragNavTransactionOptions.newBuilder().apply {
                customAnimations(enterAnimResId, exitAnimResId, 0, 0)
                allowStateLoss(true)
            }.build())
        }
    }

    open fun clearStack(exitAnimResId: Int = R.anim.slide_to_right_out) {
        // Uses the same animation pairing as popFragment.
        val enterAnimResId = if (exitAnimResId == R.anim.slide_to_right_out) {
            R.anim.background_to_right
        } else {
            0
        }
        navigationController?.apply {
            clearStack(FragNavTransactionOptions.newBuilder().apply {
                allowStateLoss(true)
                customAnimations(0, 0, enterAnimResId, exitAnimResId)
            }.build())
        }
    }

    /**
     * The loader blocks input rather than drawing anything, and it closes the keyboard first.
     */
    override fun showLoader() {
        hideSoftKeyboard()
        blockUserInteraction()
    }

    override fun hideLoader() {
        unBlockUserInteraction()
    }

    override fun showError(message: String?) {
        showSnackBarError(getContentView(), message)
    }

    override fun onDestroy() {
        // The presenter is cleared and then destroyed, both before the platform teardown.
        presenter?.onClear()
        presenter?.onDestroy()
        super.onDestroy()
    }

    override fun finish() {
        super.finish()
        // MainActivity closes with the default transition, and every other activity slides out to
        // the right.
        if (this !is MainActivity) {
            overridePendingTransition(R.anim.background_to_right, R.anim.slide_to_right_out)
        }
    }

    override fun onBackPressed() {
        hideSoftKeyboard()
        navigationController?.let {
            // Finishes when the current stack holds one fragment or none, and also when there is
            // no controller; otherwise it pops one level.
            if ((it.currentStack?.size ?: 0) <= 1) {
                finish()
            } else {
                popFragment()
            }
        } ?: finish()
    }

    /**
     * The same result goes to every receiver that exists, so each one has to check the requestCode
     * itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        bottomSheetFragment?.onActivityResult(requestCode, resultCode, data)
        navigationController?.currentFrag?.onActivityResult(requestCode, resultCode, data)
        pagerAdapter?.activityResult(requestCode, resultCode, data)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        navigationController?.onSaveInstanceState(outState)
        // The bundle is cleared after both saves, so nothing written by super or by the controller
        // stays in it.
        outState.clear()
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: TransactionType) {
        // After a push the previous top is second from the end. With stack [A, B] after pushing B,
        // it[0] = A is hidden.
        if (transactionType == TransactionType.PUSH) {
            (navigationController?.currentStack?.let { it[it.size - 2] } as? BaseFragment<*, *>)?.onFragmentHidden()
        }
        (fragment as? BaseFragment<*, *>)?.onFragmentVisible()
    }

    /**
     * Hides the top fragment of each other non-empty tab, then shows the newly selected fragment.
     */
    override fun onTabTransaction(fragment: Fragment?, index: Int) {
        navigationController?.apply {
            for (i in 0 until (navigationController?.size ?: 0)) {
                if (i != index && (navigationController?.getStack(i)?.size ?: 0) > 0) {
                    (navigationController?.getStack(i)?.let { it[it.size - 1] } as? BaseFragment<*, *>)?.onFragmentHidden()
                }
            }
        }
        (fragment as? BaseFragment<*, *>)?.onFragmentVisible()
    }

    /**
     * Called at the end of onCreate, after the layout has been set.
     */
    abstract fun initTextFieldsRemote()

}
