/*
 * Callback for a place attachment clicked on the explore screen; the place may be null.
 */
package com.veltaza.feedc.screens.explore

import com.veltaza.feedc.models.Attachment

interface OnExplorePlaceClickListener {
    fun onExplorePlaceClicked(place: Attachment?)
}
