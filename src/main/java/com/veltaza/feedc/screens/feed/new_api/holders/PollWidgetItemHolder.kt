/*
 * Binds one poll card in the poll strip: the author's avatar and name with verification badges,
 * the poll title and a computed subtitle. The subtitle comes from copying a few fields into a
 * fresh Poll so PollView's subtitle builder can format it. A click anywhere on the item hands the
 * bound poll to the listener.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.veltaza.feedc.R
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.WidgetPollModel
import com.veltaza.feedc.screens.feed.new_api.listeners.OnPollWidgetClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.view.PollView
import com.joooonho.SelectableRoundedImageView

class PollWidgetItemHolder(view: View, private val context: Context, private val onPollWidgetClickListener: OnPollWidgetClickListener?) : BaseViewHolder(view) {

    private val avatar: SelectableRoundedImageView?
        get() = containerView.findViewById(R.id.avatar)
    private val username: AppCompatTextView?
        get() = containerView.findViewById(R.id.username)
    private val poll_title: AppCompatTextView?
        get() = containerView.findViewById(R.id.poll_title)
    private val poll_subtitle: AppCompatTextView?
        get() = containerView.findViewById(R.id.poll_subtitle)

    fun bind(poll: WidgetPollModel?) {
        // A null poll gives a null user, and the avatar and name are still bound with null values.
        val user = poll?.user
        ImageUtils.loadAvatar(avatar, user?.photoUrl)
        username?.text = user?.displayName
        // Each flag is true only when explicitly true, so a null user yields three false flags.
        username?.verifyUser(user?.isVerified == true, user?.isPopular == true, user?.isRss == true)

        // When poll is null, the title and subtitle keep whatever text they already had.
        poll?.let {
            poll_title?.setTextAsync(it.title)
            // Only id, title, endDate and pollAnswerCount are copied, and every other field of the
            // new Poll keeps its default.
            poll_subtitle?.setTextAsync(PollView.generatePollSubtitle(Poll().apply {
                id = it.id
                title = it.title
                endDate = it.endDate
                pollAnswerCount = it.pollAnswerCount
            }))
        }

        // The click listener is replaced on each bind so it refers to the current poll, and a
        // click on a null poll does nothing.
        itemView.setOnClickListener {
            poll?.let {
                onPollWidgetClickListener?.onPollClicked(it)
            }
        }
    }
}
