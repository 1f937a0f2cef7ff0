/*
 * Screen callbacks the presenter uses to show the image name and close.
 */
package com.veltaza.feedc.screens.new_event

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.Event

interface CreateEventView: BaseView {
    fun setImageName(name: String?)

    fun finish(newEvent: Event?)
}
