/*
 * ViewHolder base that exposes its view as containerView for LayoutContainer and offers empty
 * attach, detach and recycle hooks that BaseRecyclerAdapter calls.
 */
package com.veltaza.feedc.base

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

abstract class BaseViewHolder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer {

    open fun onViewHolderAttached() {}

    open fun onViewHolderDetached() {}

    open fun onViewHolderRecycled() {}

}
