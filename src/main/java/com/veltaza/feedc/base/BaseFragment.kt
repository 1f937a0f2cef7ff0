/*
 * Base for plain fragments bound to a host BaseActivity, with presenter cleanup when the view is
 * destroyed and loader and error display handed to the host. It keeps no instance state, and it
 * forwards activity results to its pager adapter, which passes them to the page on screen.
 */
package com.veltaza.feedc.base

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment

abstract class BaseFragment<T : BaseActivity<*>, P : BasePresenter<*>> : Fragment(), BaseView {

    var parentActivity: T? = null
    /**
     * Returns the same field; the JVM name differs so it does not clash with the property's own
     * getter.
     */
    @JvmName("getParentActivityOrNull") fun getParentActivity() = parentActivity
    abstract fun getLayoutResource(): Int

    var presenter: P? = null
        protected set

    protected var pagerAdapter: BaseFragmentPagerAdapter? = null

    abstract fun initTextFieldsRemote()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        parentActivity = activity as? T

        // A layout id of 0 means no layout of its own, so the base Fragment view creation is used
        // instead.
        return if (getLayoutResource() != 0) {
            inflater.inflate(getLayoutResource(), container, false)
        } else
            super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     *
     * This method is called when the content view finish its initialization
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTextFieldsRemote()
        savedInstanceState?.clear()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Emptied after super writes to it, so nothing put in outState here or by super is kept
        // across recreation.
        outState.clear()
    }

    override fun onDestroyView() {
        presenter?.apply {
            onClear()
            onDestroy()
        }
        parentActivity = null
        super.onDestroyView()
    }

    protected fun checkNeedUpdateData(): Boolean {
        // True when the fragment is not visible or not resumed, such as a pager page off screen.
        return !isVisible || !isResumed
    }

    override fun showLoader() {
        parentActivity?.showLoader()
    }

    /**
     * dismiss loading
     */
    override fun hideLoader() {
        parentActivity?.hideLoader()
    }

    override fun showError(message: String?) {
        parentActivity?.showError(message)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        pagerAdapter?.activityResult(requestCode, resultCode, data)
    }

    /**
     * Hooks called by BaseFragmentPagerAdapter.updateFragmentVisibility when this page leaves or
     * takes the screen.
     */
    open fun onFragmentHidden(){

    }

    open fun onFragmentVisible(){

    }
}
