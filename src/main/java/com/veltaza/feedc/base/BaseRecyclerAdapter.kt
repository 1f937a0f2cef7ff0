/*
 * Base RecyclerView adapter that turns on stable ids, inflates item layouts without attaching
 * them, and forwards each attach, detach and recycle callback to the holder after the superclass
 * handling. It can also set an item's margins given in dp by converting them to pixels.
 */
package com.veltaza.feedc.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.veltaza.feedc.application.App
import com.veltaza.feedc.extensions.dp2px

/**
 * BaseRecyclerAdapter supports using of VH.

 * When view object of a holder is attached/recycled/detached, it will dispatch the message to the holder of the view.
 * **/

abstract class BaseRecyclerAdapter<VH : BaseViewHolder>(private val context: Context) : RecyclerView.Adapter<VH>() {

    private val layoutInflater: LayoutInflater = LayoutInflater.from(context)

    init {
        // With stable ids on, subclasses need to return a unique getItemId for each item.
        setHasStableIds(true)
    }

    protected fun inflateViewByID(resID: Int, parent: ViewGroup): View {
        // attachToRoot is false because RecyclerView adds the view itself, and parent only
        // supplies the layout params.
        return layoutInflater.inflate(resID, parent, false)
    }

    override fun onViewAttachedToWindow(holder: VH) {
        super.onViewAttachedToWindow(holder)
        holder.onViewHolderAttached()
    }

    override fun onViewDetachedFromWindow(holder: VH) {
        super.onViewDetachedFromWindow(holder)
        holder.onViewHolderDetached()
    }

    override fun onViewRecycled(holder: VH) {
        super.onViewRecycled(holder)
        holder.onViewHolderRecycled()
    }

    fun setItemViewMargins(view: View, startDP: Float, topDP: Float, endDP: Float, bottomDP: Float) {
        // The dp conversion uses the application's resources, not the adapter's context.
        val r = App.appContext.resources
        // The safe cast gives null for any other params type, and then no margins are set.
        val params = view.layoutParams as? RecyclerView.LayoutParams
        params?.setMargins(
                r.dp2px(startDP),
                r.dp2px(topDP),
                r.dp2px(endDP),
                r.dp2px(bottomDP)
        )
        view.layoutParams = params
    }

}
