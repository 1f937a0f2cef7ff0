/*
 * Is the contract HomeFeedPageFragment implements and the presenter calls: it covers the first
 * load, the empty state, the initial-load notice and adding trending posts.
 */
package com.veltaza.feedc.screens.feed.new_api.home

import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.models.WeatherWidgetModel
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.screens.feed.new_api.base.BaseFeedView

interface HomeFeedPageView: BaseFeedView {

    fun initLoadFeed()
    fun hideEmptyState()
    fun showEmptyState()
    fun notifyInitialFeedLoaded()
    fun addTrendingPosts(posts: List<PostModel>, type: FeedType, placeName: String, weatherModel:  WeatherWidgetModel?)
}
