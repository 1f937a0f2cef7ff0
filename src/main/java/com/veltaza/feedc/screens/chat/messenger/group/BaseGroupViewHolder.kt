/*
 * Common parent of the avatar and counter holders, which exposes the inflated view as
 * containerView. Subclass bind methods call this bind first.
 */
package com.veltaza.feedc.screens.chat.messenger.group

import android.content.Context
import android.view.View

import com.veltaza.feedc.base.BaseViewHolder

import kotlinx.android.extensions.LayoutContainer

open class BaseGroupViewHolder(private val context: Context,
                               override val containerView: View) : BaseViewHolder(containerView), LayoutContainer {

    fun bind(position: Int, itemCount: Int) {

    }
}
