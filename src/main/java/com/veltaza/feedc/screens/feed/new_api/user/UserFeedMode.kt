/*
 * Names the four content kinds a user's feed can show.
 */
package com.veltaza.feedc.screens.feed.new_api.user

enum class UserFeedMode {
    POSTS,
    PHOTOS,
    VIDEOS,
    SAVED
}
