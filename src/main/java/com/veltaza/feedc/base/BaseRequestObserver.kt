/*
 * Turns an RxJava single result into two callbacks, onRequestSuccess and onRequestError. Maps and
 * lists are first converted to Gson trees, and a JsonObject whose complete field is 0 counts as a
 * server error, with error_code and error_field passed along. Failures are mapped to messages: no
 * connection, HTTP status, or the throwable's own message, with a generic fallback text.
 */
package com.veltaza.feedc.base

import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.isInternetConnectionError
import com.veltaza.feedc.extensions.toGsonArray
import com.veltaza.feedc.extensions.toGsonObject
import com.veltaza.feedc.network.AnalyticsManager
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.JsonObject
import io.reactivex.observers.DisposableSingleObserver
import retrofit2.HttpException

abstract class BaseRequestObserver : DisposableSingleObserver<Any>() {

    override fun onSuccess(json: Any) {
        // Every branch ends in parseJson, and only Map and List values are converted; other values
        // pass through unchanged.
        when (json) {
            is Map<*,*> -> parseJson(json.toGsonObject())
            is List<*> -> parseJson(json.toGsonArray())
            is JsonObject -> parseJson(json)
            else -> parseJson(json)
        }
    }

    private fun parseJson(json: Any) {
        // Only an object with complete equal to 0 is an error, so objects without complete, arrays
        // and other values all count as success.
        if (json is JsonObject && json.has("complete") && json["complete"].asInt == 0) {
            val errorCode = if (json.has("error_code")) json["error_code"].asInt else null
            val errorField = if (json.has("error_field")) json["error_field"].asString else null
            if (json.has("error_message")) {
                val error = json["error_message"].asString
                // The error is tracked only when method_url is present.
                if(json.has("method_url")) {
                    AnalyticsManager.getInstance(App.appContext)?.trackError(error, json["method_url"].asString, errorCode)
                }
                onRequestError(Exception(error ?: ""), errorCode, errorField)
            } else {
                onRequestError(Exception(K.string.error()), errorCode, errorField)
            }
            // Code 111 logs the user out after onRequestError has already run.
            if (errorCode != null && errorCode == 111) {
                SystemUtils.logout()
            }
        } else {
            onRequestSuccess(json)
        }
    }

    override fun onError(error: Throwable) {
        // The connection check runs first, so a connection error gives the no-internet text with
        // no code.
        if (error.isInternetConnectionError()) {
            onRequestError(Exception(K.string.errorNoInternetSubtitle()), null,null)
        } else if (error is HttpException) {
            if (error.code() == 404) {
                // A 404 is reported with an empty Exception, so its message is null and callers
                // get only the code.
                onRequestError(Exception(), error.code(), null)
            } else {
                onRequestError(error, error.code(), null)
            }
        } else {
            if (error.localizedMessage != null) {
                onRequestError(Exception(error.localizedMessage), null, null)
            } else {
                onRequestError(Exception(K.string.error()), null, null)
            }
        }
    }

    abstract fun onRequestSuccess(json: Any)
    abstract fun onRequestError(error: Throwable, code: Int?, errorField: String?)
}
