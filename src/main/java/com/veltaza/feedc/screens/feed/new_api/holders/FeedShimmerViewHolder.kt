/*
 * Wraps a row view without binding any data of its own.
 */
package com.veltaza.feedc.screens.feed.new_api.holders

import android.view.View
import com.veltaza.feedc.base.BaseViewHolder

class FeedShimmerViewHolder(view: View) : BaseViewHolder(view)
