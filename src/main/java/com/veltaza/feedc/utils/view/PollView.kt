package com.veltaza.feedc.utils.view

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.veltaza.feedc.R
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.votesLingvo
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PollItem
import com.veltaza.feedc.utils.DateUtils
import com.veltaza.feedc.utils.SystemUtils
import kotlin.math.roundToInt

/**
 * A poll in a post: its answers, the vote count and the time left. Before voting the answers are
 * buttons; tapping one votes for it (pollVoteCallback reports the answer and the poll). After a
 * vote, once the poll has ended, or when results are asked for, each answer shows its share of the
 * votes as a bar and a percentage. A collapsed poll shows its first answers and, when
 * needExpandButton is set, a "see more" button that shows the rest.
 */
class PollView : LinearLayout {

    var needExpandButton = true
    var pollVoteCallback: ((option: PollItem, poll: Poll) -> Unit)? = null

    private var poll: Poll? = null
    private var isExpanded = true
    private var showResults = false
    private var isVoteEnabled = true

    constructor(context: Context) : super(context) {
        orientation = VERTICAL
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = VERTICAL
    }

    fun initPoll(poll: Poll, isExpanded: Boolean, showResults: Boolean, isVoteEnabled: Boolean) {
        this.poll = poll
        this.isExpanded = isExpanded
        this.showResults = showResults
        this.isVoteEnabled = isVoteEnabled
        render()
    }

    private fun render() {
        removeAllViews()
        val poll = poll ?: return
        val answers = poll.pollAnswers.orEmpty()
        val isVoted = answers.any { it.isSelected }
        val isResultsShown = showResults || isVoted || poll.checkIfPollEnd()
        val canVote = isVoteEnabled && !isVoted && !poll.checkIfPollEnd()
        val total = poll.getAllVotesCount()
        val shownAnswers = if (isExpanded) answers else answers.take(COLLAPSED_ANSWERS)

        shownAnswers.forEach { answer ->
            val row = LayoutInflater.from(context).inflate(R.layout.view_poll_option, this, false)
            row.findViewById<TextView>(R.id.poll_option_text)?.apply {
                text = answer.text
                typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, if (answer.isSelected) Typeface.BOLD else Typeface.NORMAL)
            }
            val percent = if (isResultsShown && total > 0) (answer.votesCount * 100f / total).roundToInt() else 0
            row.findViewById<TextView>(R.id.poll_option_percent)?.apply {
                visibility = if (isResultsShown) View.VISIBLE else View.GONE
                text = "$percent%"
            }
            // The bar is the answer's share of the row: weights percent and 100 - percent.
            row.findViewById<View>(R.id.poll_option_fill)?.let { (it.layoutParams as? LayoutParams)?.weight = percent.toFloat() }
            row.findViewById<View>(R.id.poll_option_rest)?.let { (it.layoutParams as? LayoutParams)?.weight = (100 - percent).toFloat() }
            if (canVote) {
                row.setOnClickListener { vote(poll, answer) }
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = resources.dp2px(8f)
            })
        }

        if (!isExpanded && needExpandButton && answers.size > COLLAPSED_ANSWERS) {
            val expandButton = TextView(context)
            expandButton.text = K.string.seeMore()
            expandButton.setTextColor(ContextCompat.getColor(context, R.color.primary))
            expandButton.setOnClickListener {
                isExpanded = true
                render()
            }
            addView(expandButton)
        }

        val subtitle = TextView(context)
        subtitle.text = generatePollSubtitle(poll)
        subtitle.textSize = 12f
        subtitle.setTextColor(ContextCompat.getColor(context, R.color.textNotActive))
        addView(subtitle)
    }

    private fun vote(poll: Poll, answer: PollItem) {
        answer.isSelected = true
        answer.votesCount += 1
        poll.pollAnswerCount += 1
        render()
        pollVoteCallback?.invoke(answer, poll)
    }

    companion object {
        private const val COLLAPSED_ANSWERS = 2

        /**
         * Votes and time left, e.g. "12 votes · 1 day · 3 hours", or with isShort only the largest
         * unit, "12 votes · 1 day". An ended poll says so instead of the time.
         */
        fun generatePollSubtitle(poll: Poll?, isShort: Boolean = false): String {
            poll ?: return ""
            val votes = poll.getAllVotesCount()
            val timeLeft = if (poll.checkIfPollEnd()) {
                K.string.pollEnded()
            } else {
                val leftMs = DateUtils.convertStringDateToUTC(poll.endDate) * 1000 - System.currentTimeMillis()
                if (isShort) DateUtils.getStringShortPollLength(leftMs) else DateUtils.getStringPollLength(leftMs)
            }
            return listOf("${votes.bigNumberFormat()} ${votes.votesLingvo()}", timeLeft)
                .filter { it.isNotBlank() }
                .joinToString(" ${DateUtils.CENTER_DOT} ")
        }
    }
}
