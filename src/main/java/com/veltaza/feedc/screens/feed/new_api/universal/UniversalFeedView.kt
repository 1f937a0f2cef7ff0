/*
 * Lets a presenter push a feed's header info to its screen.
 */
package com.veltaza.feedc.screens.feed.new_api.universal

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.FeedInfo

interface UniversalFeedView : BaseView {

    fun setFeedInfo(info: FeedInfo?)
}
