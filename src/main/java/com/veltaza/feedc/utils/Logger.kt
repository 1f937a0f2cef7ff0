package com.veltaza.feedc.utils

/**
 * Every method is empty, so nothing is logged.
 */
object Logger {
    //region variables
    private const val LOGGER_TAG = "FEEDC LOGGER"
    //endregion

    //region public functions
    fun logError(message: String) { }

    fun logWarning(message: String) { }

    fun logIssue(message: String) { }

    fun logDebug(message: String) { }
    //endregion
}
