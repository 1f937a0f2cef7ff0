/*
 * Callbacks that EventListPresenter uses to show a place, clear or append events, and scroll to an
 * event.
 */
package com.veltaza.feedc.screens.event_list

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Event
import com.veltaza.feedc.models.Place

interface EventListView : BaseView {
    fun clearEvents()
    fun addEvents(list: List<Event>)
    fun setPlace(place: Place?)
    fun checkIsEmpty()
    fun scrollToEvent(scrollEventID:Long)
}
