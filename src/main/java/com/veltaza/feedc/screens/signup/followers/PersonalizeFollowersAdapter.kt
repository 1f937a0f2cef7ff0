/*
 * Drives a RecyclerView list of suggested accounts, where every element of `users` becomes either
 * a plain header row or a user row, chosen by the suggestion's own type. Callers fill the list
 * with `setAll` or `addAll`. User rows are bound by `PersonalizeFollowerHolder`, which forwards
 * follow and profile taps to the optional listener. After a follow request is handled elsewhere,
 * `updateUserFollowState` writes the new state into the stored data and repaints the matching rows
 * that are on screen.
 */
package com.veltaza.feedc.screens.signup.followers

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.followersLingvo
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.setDrawableSize
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.Suggestion
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.utils.ImageUtils
import com.veltaza.feedc.utils.SystemUtils
import kotlinx.android.synthetic.main.item_personalize_follower.view.*

class PersonalizeFollowersAdapter(private val context: Context, private val onPersonalizeFollowerClickListener: OnPersonalizeFollowerClickListener?) : HoldersAdapter<BaseViewHolder>(context) {

    // Callbacks receive the suggestion captured at the row's latest bind, which may be null.
    interface OnPersonalizeFollowerClickListener {
        fun onFollowClicked(userModel: Suggestion?)
        fun onUserClicked(userModel: Suggestion?)
    }

    // Header entries live in this same list, so an adapter position indexes it directly and the
    // item count equals its size.
    private val users: MutableList<Suggestion> = mutableListOf()

    // View type codes returned by `getItemViewType` and checked in `onCreateViewHolder`.
    companion object {
        const val HEADER = -1
        const val USER = -2
    }

    // The id is the suggestion's hashCode widened to Long, so it follows whatever
    // `Suggestion.hashCode` computes.
    override fun getItemId(position: Int): Long {
        return users[position].hashCode().toLong()
    }

    // Header rows are built in code as a styled TextView with a fixed caption. Every other view
    // type inflates the follower layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == HEADER) {
            val textView = TextView(context)
            textView.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            textView.setPaddingRelative(textView.resources.dp2px(24f), textView.resources.dp2px(8f), textView.resources.dp2px(24f), textView.resources.dp2px(8f))
            textView.textSize = 14f
            textView.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
            textView.gravity = Gravity.CENTER_VERTICAL
            textView.setTextColor(textView.resources.getColor(R.color.textMain))
            textView.setBackgroundResource(R.color.feedCellBackground)
            textView.text = K.string.suggested()
            return object : BaseViewHolder(textView){}
        }

        val view = LayoutInflater.from(context).inflate(R.layout.item_personalize_follower, parent, false)
        return PersonalizeFollowerHolder(context, view, onPersonalizeFollowerClickListener)
    }

    override fun getItemCount(): Int {
        return users.size
    }

    // Any type other than HEADER, including a null type, is shown as a user row.
    override fun getItemViewType(position: Int): Int {
        return when (users[position].type) {
            Suggestion.SuggestionType.HEADER -> HEADER
            else -> USER
        }
    }

    // Only user holders get data. Header holders keep the caption set when they were created.
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        when (holder) {
            is PersonalizeFollowerHolder -> holder.bind(users[position])
        }
    }

    // The notify call runs after the clear and before `addAll`, so the old rows are dropped before
    // the insert notification for the new ones.
    fun setAll(list: List<Suggestion>) {
        users.clear()
        notifyDataSetChanged()
        addAll(list)
    }

    // The list grows before the notify, so `itemCount` already includes the new items. For
    // example, with 3 existing and 2 added, itemCount is 5 and the range starts at 5 - 2 = 3 with
    // count 2.
    fun addAll(list: List<Suggestion>) {
        users.addAll(list)
        notifyItemRangeInserted(itemCount - list.size, list.size)
    }

    // The state is stored first so that later binds of off-screen rows show it.
    fun updateUserFollowState(suggestion: Suggestion?) {
        for (s in users) {
            if (s.user?.id == suggestion?.user?.id) {
                // A null incoming follow state is stored as 0, which the holder draws as not
                // following.
                s.user?.isFollowing = suggestion?.user?.isFollowing ?: 0
            }
        }
        // Only holders currently tracked by the base adapter and bound to the same user id are
        // repainted, without a full rebind.
        holders.filterIsInstance(PersonalizeFollowerHolder::class.java).filter { it.suggestion?.user?.id == suggestion?.user?.id }.forEach { it.updateFollowingState(suggestion) }
    }

    // Bound data is kept in `suggestion` so the adapter can match this holder by user id.
    inner class PersonalizeFollowerHolder(val context: Context, view: View, val onPersonalizeFollowerClickListener: OnPersonalizeFollowerClickListener?) : BaseViewHolder(view) {

        private val resources = context.resources

        var suggestion: Suggestion? = null

        /**
         * Each bind resets every view and re-registers both click listeners, so a reused holder
         * shows no data from its previous row.
         */
        fun bind(suggestion: Suggestion?) {
            this.suggestion = suggestion

            ImageUtils.loadAvatar(containerView.avatar, suggestion?.user?.photo)
            containerView.name?.text = suggestion?.user?.fullName
            containerView.name?.verifyUser(suggestion?.user?.isVerified, suggestion?.user?.isPopular, suggestion?.user?.isRSS)
            // The count is formatted as a short number followed by a word form chosen for that
            // count.
            containerView.subtitle?.text = "${suggestion?.followersCount?.bigNumberFormat()} ${suggestion?.followersCount?.followersLingvo()}"

            // The location line is shown only when a place name exists. The drawable is resized on
            // each bind.
            if (suggestion?.placeName != null) {
                containerView.location?.visible()
                containerView.location?.setDrawableSize(11f, 14f)
                containerView.location?.text = "${K.string.from()} ${suggestion.placeName}"
            } else {
                containerView.location?.gone()
            }

            if (suggestion?.about != null) {
                containerView.about?.visible()
                containerView.about?.text = suggestion.about
            } else {
                containerView.about?.gone()
            }

            val tags = suggestion?.tags ?: listOf()
            initHashtags(tags)

            updateFollowingState(suggestion)

            // When `SharedPreferenceManager.isOnline` is false, the listener is not called. The
            // unauthorized popup appears only if the context is a BaseActivity.
            containerView.follow_button?.setOnClickListener {
                if (!SharedPreferenceManager.isOnline) {
                    (context as? BaseActivity<*>)?.let { DialogsManager.showUnauthorizedPopup(it) }
                    return@setOnClickListener
                }
                onPersonalizeFollowerClickListener?.onFollowClicked(suggestion)
            }
            itemView.setOnClickListener { onPersonalizeFollowerClickListener?.onUserClicked(suggestion) }
        }

        /**
         * When the suggested user is the current user, the button is hidden and no styling runs.
         * Otherwise it is made visible again, because a recycled holder may have been hidden by an
         * earlier row.
         */
        fun updateFollowingState(suggestion: Suggestion?) {
            // если пользователь из предложок чувачок сам на себя
            if (suggestion?.user?.id == ConfigManager.getUserModel()?.id) {
                containerView.follow_button?.gone()
                return
            } else {
                containerView.follow_button?.visible()
            }

            // Only the value 1 counts as following. Every other value gets the primary follow
            // styling.
            if (suggestion?.user?.isFollowing == 1) {
                containerView.follow_text?.text = K.string.following()
                containerView.follow_text?.setTextColor(resources.getColor(R.color.textMain))
                containerView.follow_button?.setBackgroundResource(R.drawable.round_corners_36_controls_background)
                containerView.follow_icon?.setImageColorResId(R.color.textMain)
                containerView.follow_icon?.setImageResource(R.drawable.ic_done)
            } else {
                containerView.follow_text?.text = K.string.follow()
                containerView.follow_text?.setTextColor(resources.getColor(R.color.whiteToBlack))
                containerView.follow_button?.setBackgroundResource(R.drawable.round_corners_36_primary_button)
                containerView.follow_icon?.setImageColorResId(R.color.whiteToBlack)
                containerView.follow_icon?.setImageResource(R.drawable.ic_follow_user)
            }
        }

        /**
         * Old tag views are removed first because holders are reused. The container is hidden for
         * an empty list, and one bold TextView is added per tag.
         */
        fun initHashtags(list: List<String>) {
            containerView.tags?.removeAllViews()
            if (list.isEmpty())
                containerView.tags?.gone()
            else
                containerView.tags?.visible()
            list.forEach { tag ->
                containerView.tags?.apply {
                    val hashtagView = TextView(this@PersonalizeFollowerHolder.context)
                    hashtagView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                    hashtagView.textSize = 12f
                    hashtagView.typeface = SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
                    hashtagView.setTextColor(hashtagView.context.resources.getColor(R.color.textMain))
                    hashtagView.text = tag
                    addView(hashtagView)
                }
            }
        }

        /**
         * The avatar's image resources are cleared before the base recycle logic runs.
         */
        override fun onViewHolderRecycled() {
            ImageUtils.clearResources(containerView.avatar)
            super.onViewHolderRecycled()
        }
    }


}
