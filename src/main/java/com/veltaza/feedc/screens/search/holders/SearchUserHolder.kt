/*
 * Shows one user in the search results and sends its taps to the search listener. bind stores the
 * model, fills the avatar, title and optional subtitle, then calls updateFollowingState to set the
 * follow button. The button is hidden on the signed-in user's own row and otherwise shows a done
 * or a follow icon. When SharedPreferenceManager reports offline, a follow tap shows the
 * unauthorized popup instead, while a tap on the row goes to onSearchUserClicked. Recycling clears
 * the avatar.
 */
package com.veltaza.feedc.screens.search.holders

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.application.DialogsManager
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.SearchResult
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.screens.search.OnSearchResultClickListener
import com.veltaza.feedc.utils.ImageUtils
import com.joooonho.SelectableRoundedImageView

class SearchUserHolder(val context: Context, view: View, val onSearchResultClickListener: OnSearchResultClickListener?) : BaseViewHolder(view) {
    /**
     * Last model passed to bind; null until the first bind.
     */
    var user: SearchResult? = null

    fun bind(model: SearchResult?) {
        this.user = model
        ImageUtils.loadAvatar(containerView.findViewById<SelectableRoundedImageView>(R.id.image), model?.photo)
        containerView.findViewById<TextView>(R.id.title)?.let { it.text = model?.title }

        // Both branches are needed because a recycled row may arrive with the subtitle hidden by
        // an earlier bind; gone also frees the space it took.
        if (!model?.subtitle.isNullOrEmpty()) {
            containerView.findViewById<TextView>(R.id.subtitle)?.visible()
            containerView.findViewById<TextView>(R.id.subtitle)?.let { it.text = model?.subtitle }
        } else {
            containerView.findViewById<TextView>(R.id.subtitle)?.gone()
        }

        updateFollowingState(model)

        containerView.findViewById<ImageView>(R.id.state)?.setOnClickListener {
            if (!SharedPreferenceManager.isOnline()) {
                // The popup needs a BaseActivity; with any other context no popup appears, but the
                // tap still returns without following.
                val signup = context as? BaseActivity<*>
                signup?.let {
                    DialogsManager.showUnauthorizedPopup(it)
                }
                return@setOnClickListener
            }
            onSearchResultClickListener?.onUserFollowClicked(model)
        }

        itemView.setOnClickListener {
            onSearchResultClickListener?.onSearchUserClicked(model)
        }
    }

    fun updateFollowingState(model: SearchResult?) {
        // The id is a string that may be decimal: "42.0" becomes 42.0 and then 42L, while a null
        // or non-numeric id gives null. If both this and the signed-in user's id are null, they
        // compare equal and the button is hidden.
        val itemId = model?.id?.toDoubleOrNull()?.toLong()

        if (itemId == ConfigManager.userModel?.id) {
            containerView.findViewById<ImageView>(R.id.state)?.gone()
        } else {
            containerView.findViewById<ImageView>(R.id.state)?.visible()
        }

        // Only exactly 1 counts as following; 0, null or any other value shows the follow icon.
        if (model?.isFollowing == 1) {
            containerView.findViewById<ImageView>(R.id.state)?.let {
                it.setImageResource(R.drawable.ic_done)
            }
        } else {
            containerView.findViewById<ImageView>(R.id.state)?.let {
                it.setImageResource(R.drawable.ic_follow_user)
            }
        }
    }

    override fun onViewHolderRecycled() {
        // The avatar is cleared before the base class runs its own recycle handling.
        ImageUtils.clearResources(containerView.findViewById<SelectableRoundedImageView>(R.id.image))
        super.onViewHolderRecycled()
    }
}
