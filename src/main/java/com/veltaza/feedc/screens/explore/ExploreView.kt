/*
 * The presenter calls this contract to deliver parsed hashtags and places; both setters accept
 * null lists.
 */
package com.veltaza.feedc.screens.explore

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Hashtag

interface ExploreView : BaseView {

    fun setHashtags(hashtags: List<Hashtag>?)

    fun setPlaces(places: List<Attachment>?)

}
