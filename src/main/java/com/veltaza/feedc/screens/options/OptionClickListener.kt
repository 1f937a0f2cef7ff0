/*
 * Callback that receives the label text of the option the user tapped in the options bottom sheet.
 */
package com.veltaza.feedc.screens.options

interface OptionClickListener {
    fun onOptionBottomSheetClicked(option: String)
}
