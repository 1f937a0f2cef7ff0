/*
 * Lets a stories screen ask its host for the next or previous place.
 */
package com.veltaza.feedc.screens.stories

interface StoryPlaceListener {
    fun onNextPlace()
    fun onPreviousPlace()
}
