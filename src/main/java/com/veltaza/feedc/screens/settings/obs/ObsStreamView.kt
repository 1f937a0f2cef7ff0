/*
 * Callbacks the presenter uses to fill stream fields and confirm a saved title.
 */
package com.veltaza.feedc.screens.settings.obs

import com.veltaza.feedc.base.BaseView

interface ObsStreamView : BaseView {
    fun prefillFields(streamTitle: String, streamUrl: String, streamKey: String)
    fun showUpdatedSuccess()
}
