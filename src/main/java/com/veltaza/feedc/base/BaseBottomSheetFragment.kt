/*
 * Base for bottom-sheet dialogs that link themselves to a host BaseActivity, set up the sheet from
 * their arguments when shown, and can put a blurred screenshot of the host behind the sheet.
 * onCreateDialog must run first: it sets parentActivity, which the blur work, loader and error
 * forwarding and onDestroyView all read. Arguments come from createBundle. onDestroyView undoes
 * the host link, releases the presenter and cancels pending blur work.
 */
package com.veltaza.feedc.base

import android.app.Dialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.setHeightPX
import com.veltaza.feedc.utils.BlurBuilder
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

abstract class BaseBottomSheetFragment<T : BaseActivity<*>, P : BasePresenter<*>> : BottomSheetDialogFragment(), BaseView {

    var parentActivity: T? = null
        protected set

    var presenter: P? = null
        protected set

    /**
     * Set only once the dialog is shown and the sheet view is found; it is null before that and
     * after onDestroyView.
     */
    protected var sheetBehaviour: BottomSheetBehavior<View>? = null

    /**
     * Holds both blur stages, including the inner one added from the outer callback, so
     * onDestroyView can cancel them.
     */
    private val blurDisposables = CompositeDisposable()

    /**
     * Runs last in the show listener, after the sheet is expanded and sized.
     */
    var onShowListener: ((DialogInterface) -> Unit)? = null

    abstract fun getLayoutResource(): Int

    abstract fun initTextFieldsRemote()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        (activity as? BaseActivity<*>).also {
            // The host also keeps this sheet as its bottomSheetFragment; onDestroyView clears that
            // only if it still points here.
            this.parentActivity = it as T?
            it?.bottomSheetFragment = this
        }

        return super.onCreateDialog(savedInstanceState).apply {
            setOnShowListener {
                val bottomSheet: View? = this.window?.decorView?.findViewById(R.id.design_bottom_sheet)
                bottomSheet?.let { view ->
                    sheetBehaviour = BottomSheetBehavior.from(view)
                }
                // With no arguments the sheet is cancelable; one flag drives hiding by drag,
                // outside touch and back.
                val isCancelable = arguments?.getBoolean(IS_CANCELABLE, true) ?: true
                sheetBehaviour?.isHideable = isCancelable
                setCanceledOnTouchOutside(isCancelable)
                setCancelable(isCancelable)
                // Skipping the collapsed state makes a hide from expanded go straight to hidden.
                sheetBehaviour?.skipCollapsed = true
                sheetBehaviour?.state = BottomSheetBehavior.STATE_EXPANDED
                // Height is in pixels; 0 or missing keeps the default size, as does createBundle
                // with popupHeight null.
                val height = arguments?.getInt(HEIGHT, 0) ?: 0
                if (height > 0) {
                    bottomSheet?.setHeightPX(height)
                }
                onShowListener?.invoke(it)
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Missing arguments mean blur, but createBundle writes false by default, so blur is on
        // only if requested there or if no arguments are set.
        val needBlur = arguments?.getBoolean(IS_BLUR, true) ?: true
        if(needBlur) {
            // Screenshot the host window on the io scheduler, then blur it on io, then set the
            // result as the dialog window background on the main thread.
            blurDisposables.add(Single.fromCallable {
                BlurBuilder.getScreenshot(parentActivity?.window?.decorView)
            }.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe { screen, _ ->
                        blurDisposables.add(Single.fromCallable { BlurBuilder.blur(parentActivity, screen) }
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe { blurImg, _ ->
                                    dialog?.window?.decorView?.background = BitmapDrawable(resources, blurImg)
                                })
                    })
        }

        return inflater.inflate(getLayoutResource(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initTextFieldsRemote()
    }

    override fun onDestroyView() {
        presenter?.apply {
            onClear()
            onDestroy()
        }
        // Checked first so a newer sheet already registered on the host is not unregistered.
        if (parentActivity?.bottomSheetFragment == this) parentActivity?.bottomSheetFragment = null
        parentActivity = null
        sheetBehaviour = null
        // clear cancels unfinished blur work so it does not touch the dialog after the view is
        // gone, yet keeps the container usable if the view is created again.
        blurDisposables.clear()
        super.onDestroyView()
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

    /**
     * Example: createBundle(popupHeight = 600) stores blur false, cancelable true and height 600
     * px.
     */
    protected fun createBundle(isBlur: Boolean = false, isCancelable: Boolean = true, popupHeight: Int? = null): Bundle {
        val args = Bundle()
        args.putBoolean(IS_BLUR, isBlur)
        args.putBoolean(IS_CANCELABLE, isCancelable)
        popupHeight?.let {
            args.putInt(HEIGHT, it)
        }
        return args
    }

    /**
     * A null manager does nothing; the fragment's current tag is used as the transaction tag.
     */
    fun show(manager: FragmentManager?) {
        manager?.let {
            show(it, tag)
        }
    }

    companion object {
        private const val IS_BLUR = "is_blur"
        private const val IS_CANCELABLE = "is_cancelable"
        private const val HEIGHT = "height"
    }
}
