/*
 * Screen contract the presenter drives: show a loaded event, or close.
 */
package com.veltaza.feedc.screens.event_detail

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Event

interface EventDetailView : BaseView {
    fun setEventInfo(event: Event?)

    fun finish()
}
