/*
 * Base for attachment cells: binding stretches the item to match its parent and, when the root
 * view is a CardView, applies the given corner radius. LinkViewHolder calls this bind first and
 * then fills in its own views.
 */
package com.veltaza.feedc.screens.attachments

import android.content.Context
import android.view.View
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import com.veltaza.feedc.base.BaseViewHolder
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.setSizePX
import kotlinx.android.extensions.LayoutContainer

open class BaseMediaViewHolder(
    private val context: Context,
    override val containerView: View
) : BaseViewHolder(containerView), LayoutContainer {

    val resources = context.resources

    fun bind(position: Int, itemCount: Int, cornerRadiusPx: Int = dp2px(resources, 0f)) {
        itemView.setSizePX(ConstraintLayout.LayoutParams.MATCH_PARENT)
        (itemView as? CardView)?.radius = cornerRadiusPx.toFloat()
    }
}
