/*
 * Screen callbacks that show likes and details for a post, which may be null.
 */
package com.veltaza.feedc.screens.stories

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.PostModel

interface PlaceStoriesView : BaseView {
    fun initLikes(post: PostModel?)
    fun initPostInfo(post: PostModel?)
}
