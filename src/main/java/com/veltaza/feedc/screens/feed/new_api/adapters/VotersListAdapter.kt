/*
 * Lists voters in VotersListHolder rows and hands the click listener to each holder. Rows are only
 * appended, through addAll. updateUserFollowState patches both the stored models and any matching
 * holders the base class tracks.
 */
package com.veltaza.feedc.screens.feed.new_api.adapters

import android.content.Context
import android.view.ViewGroup
import com.veltaza.feedc.R
import com.veltaza.feedc.base.HoldersAdapter
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.screens.feed.new_api.holders.VotersListHolder
import com.veltaza.feedc.screens.feed.new_api.listeners.OnVotersListClickListener

class VotersListAdapter(
    private val context: Context,
    private val onVotersListClickListener: OnVotersListClickListener?
) : HoldersAdapter<VotersListHolder>(context) {

    private val voters: MutableList<UserModel> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VotersListHolder {
        return VotersListHolder(
            context,
            inflateViewByID(R.layout.item_voters_list, parent),
            onVotersListClickListener
        )
    }

    override fun getItemCount(): Int {
        return voters.size
    }

    /**
     * Binding runs in the payload overload after the base call, and the payloads are not read, so
     * every bind redraws the whole row.
     */
    override fun onBindViewHolder(holder: VotersListHolder, position: Int, payloads: MutableList<Any>) {
        super.onBindViewHolder(holder, position, payloads)

        holder.bind(voters[position])
    }

    fun addAll(newList: List<UserModel>) {
        voters.addAll(newList)
        // Runs after appending, so the range starts at the old size: 10 existing plus 5 new gives
        // start 10, count 5.
        notifyItemRangeInserted(itemCount - newList.size, newList.size)
    }

    /**
     * Models are updated so later binds show the new state, and visible matching holders are
     * updated at once. A null argument sets isFollowing to 0 on any entry whose id equals null.
     */
    fun updateUserFollowState(userModel: UserModel?) {
        voters.forEach {
            if (it.id == userModel?.id) {
                it.isFollowing = userModel?.isFollowing ?: 0
            }
        }

        holders
            .filter { it.userModel?.id == userModel?.id }
            .forEach { holder ->
                holder.initFollowingState(userModel)
            }
    }
}
