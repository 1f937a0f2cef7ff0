/*
 * Click callbacks for an event row and its notify control.
 */
package com.veltaza.feedc.screens.event_list

import com.veltaza.feedc.models.Event

interface OnEventListClickListener {
    fun onEventClicked(event: Event?)
    fun onEventNotifyClicked(event: Event?)
}
