/*
 * Adds no calls to BaseFeedView, naming the private list screen's view type.
 */
package com.veltaza.feedc.screens.feed.new_api.private_list

import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedView

interface PrivateListPageView : BaseFeedView {
}
