/*
 * Single callback receiving the non-null event attachment that was tapped.
 */
package com.veltaza.feedc.screens.search.events

import com.veltaza.feedc.models.Attachment

interface OnSearchEventClickListener {
    fun onSearchedEventClicked(event: Attachment)
}
