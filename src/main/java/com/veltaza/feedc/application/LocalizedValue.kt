/*
 * Resolves localized strings by key from a Gson JSON object cached in memory. The object is loaded
 * from SharedPreferenceManager on the first lookup. Keys missing from it are read from the bundled
 * raw localization file. setLocalizableJson replaces the cache; passing null makes the next lookup
 * load from preferences again.
 */
package com.veltaza.feedc.application

import com.veltaza.feedc.R
import com.veltaza.feedc.database.SharedPreferenceManager
import com.google.gson.JsonObject
import org.json.JSONObject

object LocalizedValue {
    private var localizableJson: JsonObject? = null

    fun setLocalizableJson(localization: JsonObject?) {
        LocalizedValue.localizableJson = localization
    }

    operator fun get(key: String): String {
        // If preferences also yield null, every lookup repeats this load and then falls back to
        // the raw file.
        if (localizableJson == null) localizableJson = SharedPreferenceManager.localizableFile

        return if (localizableJson?.has(key) == true) {
            // The elvis falls back to the raw file when get yields null for a present key.
            localizableJson?.get(key)?.asString ?: getLocalString(key)
        } else {
            getLocalString(key)
        }
    }

    // Falls back to the bundled raw localization file; returns "" when the key is missing or reading fails.
    private fun getLocalString(key: String): String {
        try {
            val inputStream = App.appContext.resources.openRawResource(R.raw.localizable)
            val size = inputStream.available()
            val buffer = ByteArray(size)
            inputStream.read(buffer)
            inputStream.close()

            // Nothing from the raw file is cached, so each fallback lookup reads and parses the
            // whole file again.
            val localizableJson = JSONObject(String(buffer, Charsets.UTF_8))
            return if (localizableJson.has(key)) {
                localizableJson.getString(key)
            } else {
                ""
            }
        } catch (ex: Throwable) {
            return ""
        }

    }


}
