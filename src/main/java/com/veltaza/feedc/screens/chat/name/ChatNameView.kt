/*
 * View contract for the name sheet, where confirm receives the accepted text.
 */
package com.veltaza.feedc.screens.chat.name

import com.veltaza.feedc.base.BaseView

interface ChatNameView : BaseView {

    fun confirm(text: CharSequence)

}
