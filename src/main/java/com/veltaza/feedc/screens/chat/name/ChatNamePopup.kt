/*
 * Bottom sheet that asks for a group name. The Done button sends the field's text to
 * ChatNamePresenter, which either shows an error or calls confirm. confirm passes the text to the
 * returnChatNAmeAction callback and closes the sheet, while newInstance sets the callback and the
 * sheet height.
 */
package com.veltaza.feedc.screens.chat.name

import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.extensions.getScreenHeight
import com.veltaza.feedc.extensions.getStatusBarHeight
import com.veltaza.feedc.extensions.showSoftKeyboard

import kotlinx.android.synthetic.main.fragment_group_name.view.*

class ChatNamePopup : BaseBottomSheetFragment<BaseActivity<*>, ChatNamePresenter>(), ChatNameView {

    // Set by newInstance. If it is null, confirm only dismisses the sheet.
    var returnChatNAmeAction: ((String) -> Unit)? = null

    override fun getLayoutResource() = R.layout.fragment_group_name

    override fun initTextFieldsRemote() {
        requireView().tv_inputGroup_actionBarText?.text = K.string.groupName()
        requireView().et_inputGroup_groupName?.hint = K.string.groupName()
        requireView().bt_inputGroup_create?.text = K.string.done()
    }

    private lateinit var etGroupName: EditText
    private lateinit var btDone: Button

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Created before super.onViewCreated, so the presenter already exists while the base class
        // runs its own setup.
        presenter = ChatNamePresenter(requireContext(), this)
        super.onViewCreated(view, savedInstanceState)

        etGroupName = requireView().et_inputGroup_groupName
        btDone = requireView().bt_inputGroup_create

        btDone.setOnClickListener {
            presenter?.submit(etGroupName.text)
        }

        // Opens the keyboard on the name field 500 ms after creation, and skips it if there is no
        // parent activity by then.
        Handler().postDelayed({
            parentActivity?.let {
                it.showSoftKeyboard(etGroupName)
            }
        }, 500)
    }

    override fun confirm(text: CharSequence) {
        returnChatNAmeAction?.invoke(text.toString())
        dismiss()
    }

    companion object {
        fun newInstance(returnChatNAmeAction: ((String) -> Unit)?): ChatNamePopup {
            return ChatNamePopup().apply {
                this.returnChatNAmeAction = returnChatNAmeAction
                // The height is the full screen minus the status bar, for example 2340 − 63 = 2277
                // pixels.
                arguments = createBundle(popupHeight = getScreenHeight() - App.appContext.resources.getStatusBarHeight())
            }
        }
    }

}
