/*
 * Removes the final character while keeping the cursor at the end, and appends input filters to
 * the ones already set instead of replacing them.
 */
package com.veltaza.feedc.extensions

import android.text.InputFilter
import android.widget.EditText

fun EditText.removeLastChar() {
    if (this.length() > 0) {
        this.setText(this.text?.subSequence(0, length() - 1)?.toString())
        this.setSelection(this.length())
    }
}

fun EditText.addFilter(filter: InputFilter) {
    // The filters are copied into a list first because the filters property holds an array, which
    // cannot grow in place.
    val current = this.filters.toMutableList()
    current.add(filter)
    this.filters = current.toTypedArray()
}

fun EditText.addFilters(filterList: List<InputFilter>) {
    val current = this.filters.toMutableList()
    current.addAll(filterList)
    this.filters = current.toTypedArray()
}
