/*
 * Contract that presenters call to show or hide a loader and display errors.
 */
package com.veltaza.feedc.base

interface BaseView {
    fun showLoader()
    fun hideLoader()
    fun showError(message: String?)
}
