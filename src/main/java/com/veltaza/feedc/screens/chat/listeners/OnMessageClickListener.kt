/*
 * Callbacks for taps on a chat message: a failed message, a long press, and tagged users,
 * hashtags, places and links. Every argument may be null.
 */
package com.veltaza.feedc.screens.chat.listeners

import com.veltaza.feedc.models.Message

interface OnMessageClickListener {

    fun onMessageFailedClicked(message: Message?)

    fun onMessageLongPressed(message: Message?)

    fun onMessageUsertagClicked(userID: Long?)

    fun onMessageHashtagClicked(hashtag: String?)

    fun onMessagePlaceTagClicked(placeID: String?)

    fun onMessageLinkClicked(url: String?, title: String?)
}
