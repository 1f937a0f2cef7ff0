/*
 * Shows autocomplete suggestions in a dropdown list, keeping them in its own list rather than in
 * ArrayAdapter's storage. addAll and clear change that list and then notify observers, while
 * getCount, getItem and getView read from it. getView reuses a passed-in row or inflates
 * item_autocomplete_user, then bind fills the title, subtitle and image. Hashtag items and all
 * other items take separate paths through bind.
 */
package com.veltaza.feedc.screens.autocomplete

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.bigNumberFormat
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.postsLingvo
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.HashtagMention
import com.veltaza.feedc.models.Mention
import com.veltaza.feedc.models.SearchHashtagDrawables
import com.veltaza.feedc.models.SearchLocationDrawables
import com.veltaza.feedc.utils.ImageUtils

class AutoCompleteAdapter(context: Context, layoutResId: Int) : ArrayAdapter<Mention>(context, layoutResId) {

    /**
     * Backing list for every read in this adapter; the overridden addAll and clear never call the
     * superclass, so ArrayAdapter's own storage is not touched by them.
     */
    private var suggested : MutableList<Mention>? = ArrayList()

    private fun inflateView(item: Mention, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.item_autocomplete_user, parent, false)
    }

    override fun addAll(collection: MutableCollection<out Mention>) {
        suggested?.addAll(collection)
        notifyDataSetChanged()
    }

    override fun clear() {
        suggested?.clear()
        notifyDataSetChanged()
    }

    override fun getItem(position: Int): Mention? {
        return suggested?.get(position)
    }


    override fun getCount(): Int {
        return suggested?.size ?: 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row keeps whatever state the previous bind left, so bind has to reset every
        // view it touches.
        val view = convertView ?: inflateView(suggested!![position],parent)
        bind(view, suggested!![position])
        return view
    }

    private fun bind(view : View, model : Mention){
        val userName : TextView? = view.findViewById(R.id.tv_title)
        val avatar : ImageView? = view.findViewById(R.id.iv_photo)
        val userTag : TextView? = view.findViewById(R.id.tv_subtitle)

        // Items of type hashtag must be HashtagMention instances, or the cast below throws
        // ClassCastException.
        if (model.type == "hashtag") {
            val hashtag = model as HashtagMention
            avatar?.setImageDrawable(SearchHashtagDrawables.getRndHashtagDrawable(context.resources))
            userName?.text = hashtag.text
            // A null postCount counts as 0, so a hashtag with no count hides the subtitle line
            // entirely.
            if ((hashtag.postCount ?: 0) > 0L) {
                userTag?.visible()
                userTag?.text = "${hashtag.postCount?.bigNumberFormat()} ${hashtag.postCount?.postsLingvo()}"
            } else {
                userTag?.gone()
            }
        } else {
            if (model.photo != null) {
                ImageUtils.loadAvatar(avatar, model.photo)
            } else if (model.type == "place") {
                avatar?.setImageDrawable(SearchLocationDrawables.getRndLocationDrawable(context.resources))
            } else {
                avatar?.setImageResource(R.drawable.image_placeholder)
            }
            userName?.text = model.title
            // Made visible again because a recycled row may still have its subtitle hidden from an
            // earlier hashtag bind.
            userTag?.visible()
            userTag?.text = model.subtitle
        }
    }
}
