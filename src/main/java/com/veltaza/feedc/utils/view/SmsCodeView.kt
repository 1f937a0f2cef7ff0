package com.veltaza.feedc.utils.view

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.widget.EditText
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.utils.SystemUtils

/**
 * Entry for a 4-digit confirmation code, one box per digit. Typing a digit moves on to the next
 * box, deleting in an empty box moves back, and a pasted code is spread over the boxes. After
 * every change the listener gets the code typed so far.
 */
class SmsCodeView : LinearLayout {

    private val digitFields = mutableListOf<EditText>()
    private var afterTextChangedListener: SearchView.AfterTextChangedListener? = null
    private var isErrorHighlighted = false
    private var isDistributing = false

    val firstDigitField: EditText
        get() = digitFields[0]

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    private fun init() {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        for (index in 0 until CODE_LENGTH) {
            val field = AppCompatEditText(context)
            field.inputType = InputType.TYPE_CLASS_NUMBER
            field.gravity = Gravity.CENTER
            field.textSize = 24f
            field.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue_medium)
            field.setTextColor(ContextCompat.getColor(context, R.color.textMain))
            field.isCursorVisible = false
            field.setPadding(0, 0, 0, 0)
            field.addTextChangedListener(DigitWatcher(index))
            field.setOnKeyListener { _, keyCode, event ->
                // Backspace in an empty box clears the box before it and moves there.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN && field.text.isNullOrEmpty() && index > 0) {
                    digitFields[index - 1].setText("")
                    digitFields[index - 1].requestFocus()
                    true
                } else false
            }
            field.setOnFocusChangeListener { _, _ -> updateBackgrounds() }
            val size = resources.dp2px(52f)
            addView(field, LayoutParams(size, size).apply {
                val margin = resources.dp2px(6f)
                setMargins(margin, 0, margin, 0)
            })
            digitFields.add(field)
        }
        updateBackgrounds()
    }

    /**
     * The digits typed so far, e.g. "12" after two digits.
     */
    fun getCode(): String? {
        return digitFields.joinToString("") { it.text?.toString() ?: "" }
    }

    fun clearInput() {
        isDistributing = true
        digitFields.forEach { it.setText("") }
        isDistributing = false
        notifyListener()
    }

    /**
     * Outlines every box in the error colour, or back in the normal one.
     */
    fun highlightError(highlight: Boolean) {
        isErrorHighlighted = highlight
        updateBackgrounds()
    }

    /**
     * Focuses the first empty box, or the last box when all are filled.
     */
    fun requestFocusDigit() {
        (digitFields.firstOrNull { it.text.isNullOrEmpty() } ?: digitFields.last()).requestFocus()
    }

    fun setAfterTextChangedListener(listener: SearchView.AfterTextChangedListener?) {
        afterTextChangedListener = listener
    }

    private fun notifyListener() {
        afterTextChangedListener?.doAfterTextChanged(getCode() ?: "")
    }

    private fun updateBackgrounds() {
        digitFields.forEach {
            it.setBackgroundResource(
                when {
                    isErrorHighlighted -> R.drawable.round_corners_8_transparent_with_border_semirose_bold
                    it.hasFocus() -> R.drawable.round_corners_8_transparent_with_border_primary
                    else -> R.drawable.round_corners_8_transparent_with_border
                }
            )
        }
    }

    private inner class DigitWatcher(private val index: Int) : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(editable: Editable?) {
            if (isDistributing) return
            val typed = editable?.toString() ?: ""
            if (typed.length > 1) {
                // Several digits at once (a paste, or a digit typed over a filled box): keep one
                // per box from this one onwards.
                isDistributing = true
                typed.filter { it.isDigit() }.take(CODE_LENGTH - index).forEachIndexed { offset, digit ->
                    digitFields[index + offset].setText(digit.toString())
                }
                isDistributing = false
                requestFocusDigit()
            } else if (typed.length == 1 && index < CODE_LENGTH - 1) {
                digitFields[index + 1].requestFocus()
            }
            notifyListener()
        }
    }

    companion object {
        const val CODE_LENGTH = 4
    }
}
