/*
 * Binds one voter row: the avatar, the full name with its verification badges, and a follow button
 * styled from the user's follow state. The row and follow click handlers are attached once in
 * init. They read the userModel field only when a tap happens, so a tap reports whichever user was
 * bound last. Recycling releases the avatar's image resources before the base class handles the
 * rest.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.application.K
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.setImageColorResId
import com.veltaza.feedc.extensions.setTextAsync
import com.veltaza.feedc.extensions.verifyUser
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.feed.new_api.listeners.OnVotersListClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

class VotersListHolder(private val context: Context, view: View, private val onVotersListClickListener: OnVotersListClickListener?) : BaseViewHolder(view) {

    /**
     * Written by bind and read by both click lambdas; before the first bind it is null and taps
     * pass null to the listener.
     */
    var userModel: UserModel? = null
    private val resources = context.resources

    init {
        itemView.setOnClickListener { onVotersListClickListener?.onVotersListVoterClicked(userModel) }
        containerView.findViewById<LinearLayout>(R.id.follow_button)?.setOnClickListener {
            // When offline the follow callback is skipped; the popup appears only if the context
            // is a BaseActivity, otherwise the tap does nothing.
            if (!SharedPreferenceManager.isOnline) {
                (context as? BaseActivity<*>)?.let {
                    DialogsManager.showUnauthorizedPopup(it)
                }
                return@setOnClickListener
            }
            onVotersListClickListener?.onVotersListFollowClicked(userModel)
        }
    }

    fun bind(userModel: UserModel?) {
        this.userModel = userModel

        val avatar: SelectableRoundedImageView? = containerView.findViewById(R.id.avatar)
        ImageUtils.loadAvatar(avatar, userModel?.photo)

        containerView.findViewById<AppCompatTextView>(R.id.username)?.setTextAsync(userModel?.fullName)
        containerView.findViewById<AppCompatTextView>(R.id.username)?.verifyUser(userModel?.isVerified, userModel?.isPopular, userModel?.isRSS)

        initFollowingState(userModel)
    }

    fun initFollowingState(userModel: UserModel?) {
        // Uses Kotlin's null-aware equality, so a null model and a null current user also compare
        // equal and hide the button.
        if (userModel?.id == ConfigManager.getUserModel()?.id) {
            containerView.findViewById<LinearLayout>(R.id.follow_button)?.gone()
        } else {
            containerView.findViewById<LinearLayout>(R.id.follow_button)?.visible()
            // Only isFollowing == 1 counts as followed; a null model or any other value gets the
            // primary follow style. Both branches set text, text colour, background, icon tint and
            // icon, so a reused view never keeps the previous row's look.
            if (userModel != null && userModel.isFollowing == 1) {
                containerView.findViewById<TextView>(R.id.follow_text)?.text = K.string.following()
                containerView.findViewById<TextView>(R.id.follow_text)?.setTextColor(resources.getColor(R.color.textMain))
                containerView.findViewById<LinearLayout>(R.id.follow_button)?.setBackgroundResource(R.drawable.round_corners_36_controls_background)
                containerView.findViewById<ImageView>(R.id.follow_icon)?.setImageColorResId(R.color.textMain)
                containerView.findViewById<ImageView>(R.id.follow_icon)?.setImageResource(R.drawable.ic_done)
            } else {
                containerView.findViewById<TextView>(R.id.follow_text)?.text = K.string.follow()
                containerView.findViewById<TextView>(R.id.follow_text)?.setTextColor(resources.getColor(R.color.whiteToBlack))
                containerView.findViewById<LinearLayout>(R.id.follow_button)?.setBackgroundResource(R.drawable.round_corners_36_primary_button)
                containerView.findViewById<ImageView>(R.id.follow_icon)?.setImageColorResId(R.color.whiteToBlack)
                containerView.findViewById<ImageView>(R.id.follow_icon)?.setImageResource(R.drawable.ic_follow_user)
            }
        }
    }

    override fun onViewHolderRecycled() {
        // Clears the avatar before calling super so any pending or cached image for this row is
        // released.
        ImageUtils.clearResources(containerView.findViewById<SelectableRoundedImageView>(R.id.avatar))
        super.onViewHolderRecycled()
    }

}
