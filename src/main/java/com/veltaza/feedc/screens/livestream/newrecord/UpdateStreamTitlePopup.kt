/*
 * Shows a bottom sheet for editing a stream title. newInstance keeps the result callback on the
 * instance and puts the current title and a popup height into the arguments. The view then fills
 * the field from those arguments, counts down the characters left, and moves the done button above
 * the keyboard. Done passes the field text to the callback and dismisses the sheet.
 */
package com.veltaza.feedc.screens.livestream.newrecord

import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseBottomSheetFragment
import com.veltaza.feedc.base.BasePresenter
import com.veltaza.feedc.extensions.addFilters
import com.veltaza.feedc.extensions.highlight
import com.veltaza.feedc.extensions.screenHeight
import com.veltaza.feedc.extensions.setMarginsPx
import com.veltaza.feedc.utils.ui.EmojiFilter
import com.veltaza.feedc.utils.ui.KeyboardHeightObserver
import kotlinx.android.synthetic.main.screen_edit_stream_title.view.*

class UpdateStreamTitlePopup : BaseBottomSheetFragment<BaseActivity<*>, BasePresenter<*>>(), KeyboardHeightObserver {

    override fun getLayoutResource(): Int {
        return R.layout.screen_edit_stream_title
    }

    companion object {
        const val TITLE = "title"

        fun newInstance(title: String, callback: (String) -> Unit): UpdateStreamTitlePopup {
            val fragment = UpdateStreamTitlePopup()
            // The callback is not stored in the arguments bundle, so only this instance holds it.
            fragment.callback = callback
            // The height is four fifths of the screen: a 2000 px screen gives 1600.
            val bundle = fragment.createBundle(popupHeight = (screenHeight * 4f / 5f).toInt())
            bundle.putString(TITLE, title)
            fragment.arguments = bundle
            return fragment
        }
    }

    private var callback: ((String) -> Unit)? = null

    override fun initTextFieldsRemote() {
        // The 100-character limit matches the 100 used by the counter in onViewCreated.
        view?.stream_title?.addFilters(arrayListOf(EmojiFilter(), InputFilter.LengthFilter(100)))
        val s = SpannableStringBuilder()
        s.append(K.string.addTitle())
        s.append(" ")
        val optional = "(${K.string.optional().toLowerCase()})"
        // Without a context, the "(optional)" part is appended without its gray highlight.
        val optionalSpan = if (context != null) {
            optional.highlight(context!!, R.color.videoGalleryTextDarkGray)
        } else {
            optional
        }
        s.append(optionalSpan)
        view?.stream_title?.hint = s
        view?.done_button?.text = K.string.done()
    }

    override fun onKeyboardHeightChanged(height: Int, orientation: Int) {
        // A bottom margin equal to the keyboard height keeps the button just above the keyboard,
        // and a height of 0 puts it back.
        view?.done_button?.setMarginsPx(bottomPx = height)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view?.stream_title?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                // Shows the characters left, so a 30-character title shows 70.
                view?.findViewById<TextView>(R.id.stream_title_counter)?.text = "${K.string.editTitle()} ${100 - (editable?.length ?: 0)}"
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // A missing title falls back to an empty field.
        val title = arguments?.getString(TITLE) ?: ""
        // Set after the watcher is added, so the counter already reflects the initial title.
        view?.stream_title?.setText(title)

        view?.done_button?.setOnClickListener {
            // If the field is missing, the callback receives an empty string.
            callback?.invoke(view?.stream_title?.text?.toString() ?: "")
            dismiss()
        }
    }
}
