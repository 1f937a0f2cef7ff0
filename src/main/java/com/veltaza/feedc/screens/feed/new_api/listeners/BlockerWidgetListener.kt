/*
 * Declares the two click callbacks a blocker widget reports to whatever implements it.
 */
package com.veltaza.feedc.screens.feed.new_api.listeners

interface BlockerWidgetListener {

    fun onFeedcClicked()

    fun onFacebookClicked()
}
