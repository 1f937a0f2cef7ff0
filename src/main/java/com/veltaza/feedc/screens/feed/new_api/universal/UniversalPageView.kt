/*
 * View contract for UniversalPagePresenter, adding nothing to BaseFeedView.
 */
package com.veltaza.feedc.screens.feed.new_api.universal

import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedView

interface UniversalPageView: BaseFeedView {
}
