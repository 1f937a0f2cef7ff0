package com.veltaza.feedc.utils.view

import android.content.Context
import android.content.ContextWrapper
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PollItem
import com.veltaza.feedc.utils.DateUtils

/**
 * The poll editor inside AdvancedPostingWidget: the answer options (two to start with, up to
 * MAX_OPTIONS), the poll length (one day unless picked with the length dialog) and a remove
 * button. The question of the poll is the post title, given to getPoll.
 */
class PollCreationView(context: Context, val poll: Poll = Poll()) : LinearLayout(context) {

    private val optionFields = mutableListOf<EditText>()
    private var lengthMs: Long? = null
    private var onChanged: (() -> Unit)? = null
    private var onRemove: ((PollCreationView) -> Unit)? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_poll_creation, this, true)
        val answers = poll.pollAnswers.orEmpty()
        // A new poll starts with two empty options and a one day length.
        if (answers.isEmpty()) {
            addOption(null)
            addOption(null)
            lengthMs = DateUtils.DAY_MILLIS
        } else {
            answers.forEach { addOption(it.text) }
        }
        findViewById<TextView>(R.id.poll_creation_add_option)?.text = "+ ${K.string.add()}"
        findViewById<TextView>(R.id.poll_creation_add_option)?.setOnClickListener {
            addOption(null)?.requestFocus()
            onChanged?.invoke()
        }
        findViewById<ImageView>(R.id.poll_creation_remove)?.setOnClickListener { onRemove?.invoke(this) }
        findViewById<TextView>(R.id.poll_creation_length)?.setOnClickListener {
            DialogsManager.showPollLengthDialog(findActivity()) { millis ->
                // A zero length would end the poll at once, so it keeps the previous length.
                if (millis > 0) {
                    lengthMs = millis
                    showLength()
                    onChanged?.invoke()
                }
            }
        }
        showLength()
    }

    fun setOnChangedListener(listener: (() -> Unit)?) {
        onChanged = listener
    }

    fun setOnRemoveListener(listener: ((PollCreationView) -> Unit)?) {
        onRemove = listener
    }

    /**
     * The poll as typed: the non-blank options as answers (keeping the ids of answers it was loaded
     * with), the title as question, and an end date the chosen length from now (a loaded poll
     * keeps its end date unless a new length was picked).
     */
    fun getPoll(title: String?): Poll {
        val previousAnswers = poll.pollAnswers.orEmpty()
        poll.title = title
        poll.pollAnswers = optionFields
            .map { it.text?.toString()?.trim().orEmpty() }
            .filter { it.isNotEmpty() }
            .map { text ->
                previousAnswers.firstOrNull { it.text == text } ?: PollItem().apply { this.text = text }
            }
            .toMutableList()
        lengthMs?.let { poll.setEndDateTimestampSeconds(it / 1000) }
        return poll
    }

    /**
     * Outlines the empty options in the error colour while the poll has fewer than two answers.
     */
    fun showErrors(show: Boolean) {
        optionFields.forEach {
            it.setBackgroundResource(
                if (show && it.text.isNullOrBlank()) R.drawable.round_corners_8_transparent_with_border_semirose_bold
                else R.drawable.round_corners_8_transparent_with_border
            )
        }
    }

    private fun addOption(text: String?): EditText? {
        if (optionFields.size >= MAX_OPTIONS) return null
        val field = AppCompatEditText(context)
        field.setText(text)
        field.hint = "${optionFields.size + 1}."
        field.textSize = 14f
        field.setTextColor(ContextCompat.getColor(context, R.color.textMain))
        field.setHintTextColor(ContextCompat.getColor(context, R.color.textNotActive))
        field.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
        val padding = resources.dp2px(12f)
        field.setPadding(padding, padding, padding, padding)
        field.isSingleLine = true
        field.filters = arrayOf(InputFilter.LengthFilter(MAX_OPTION_LENGTH))
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!s.isNullOrBlank()) field.setBackgroundResource(R.drawable.round_corners_8_transparent_with_border)
                onChanged?.invoke()
            }
        })
        findViewById<LinearLayout>(R.id.poll_creation_options)?.addView(field, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            bottomMargin = resources.dp2px(8f)
        })
        optionFields.add(field)
        if (optionFields.size >= MAX_OPTIONS) findViewById<TextView>(R.id.poll_creation_add_option)?.gone()
        else findViewById<TextView>(R.id.poll_creation_add_option)?.visible()
        return field
    }

    /**
     * The chosen length, e.g. "1 day", or for a loaded poll the time it has left.
     */
    private fun showLength() {
        val length = lengthMs ?: (DateUtils.convertStringDateToUTC(poll.endDate) * 1000 - System.currentTimeMillis())
        findViewById<TextView>(R.id.poll_creation_length)?.text = DateUtils.getStringShortPollLength(length)
    }

    private fun findActivity(): FragmentActivity? {
        var current: Context? = context
        while (current is ContextWrapper) {
            if (current is FragmentActivity) return current
            current = current.baseContext
        }
        return null
    }

    companion object {
        const val MAX_OPTIONS = 4
        private const val MAX_OPTION_LENGTH = 100
    }
}
