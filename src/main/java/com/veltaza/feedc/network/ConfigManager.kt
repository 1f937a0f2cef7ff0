/*
 * Holds the signed-in user's record, validation rules and display preferences in memory, backed by
 * SharedPreferenceManager, and applies server config payloads to preferences, image compression
 * and map styles. userModel and validationModel load lazily from preferences when read and write
 * through on each assignment. theme, hideSensitiveContent and autoPlay read the user's record
 * first and fall back to a separate preference. Their setters update both and route the record
 * through updateUserInfo, so it is persisted and reported to analytics.
 */
package com.veltaza.feedc.network

import android.content.Context
import android.content.res.Configuration

import com.veltaza.feedc.application.App
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.Language
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.Validation
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.network.parser.JsonUtils
import com.veltaza.feedc.screens.feed.halper.MapHelper
import com.veltaza.feedc.utils.CompressionManager
import com.google.gson.JsonObject

object ConfigManager {

    /**
     * Cached copy. While it is null, each read tries preferences again, so a cleared value is
     * reloaded from storage on the next access.
     */
    var userModel: UserModel? = null
        get() {
            if (field == null) {
                field = SharedPreferenceManager.userModel
            }
            return field
        }
        /**
         * Only updateUserInfo assigns through this setter, which keeps the stored copy and the
         * analytics user in step with the cache.
         */
        private set(userModel) {
            field = userModel
            SharedPreferenceManager.userModel = userModel
        }
    /**
     * Gives Java callers a plain getter under a JVM name that does not clash with the property's
     * own accessor.
     */
    @JvmName("getUserModelValue") fun getUserModel() = userModel

    var validationModel: Validation? = null
        get() {
            if (field == null) {
                field = SharedPreferenceManager.validationModel
            }
            return field
        }
        set(value) {
            field = value
            SharedPreferenceManager.validationModel = value
        }
    @JvmName("getValidationModelValue") fun getValidationModel() = validationModel

    /**
     * An explicit DARK or LIGHT choice wins. NONE follows the night-mode bits of the given
     * context's configuration, and a null context, resources or configuration gives false.
     */
    fun isDarkMode(context: Context?): Boolean {
        return when (theme) {
            Theme.DARK -> true
            Theme.LIGHT -> false
            else -> context?.resources?.configuration?.let {
                it.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
            } ?: false
        }
    }

    var theme: Theme
        get() {
            // The user's record takes precedence. The stored app theme is used only when there is
            // no record or its theme is null.
            val theme =
                userModel?.theme ?: SharedPreferenceManager.appTheme.name.toLowerCase()
            // Matching is exact against lowercase enum names: "dark" gives DARK, but "Dark" or any
            // unknown string gives NONE.
            return when (theme) {
                Theme.DARK.name.toLowerCase() -> Theme.DARK
                Theme.LIGHT.name.toLowerCase() -> Theme.LIGHT
                else -> Theme.NONE
            }
        }
        set(value) {
            // With no loaded user, the record update is skipped and only appTheme below records
            // the choice.
            userModel?.theme = value.name.toLowerCase()
            updateUserInfo(userModel)
            SharedPreferenceManager.appTheme = value
        }
    @JvmName("setThemeValue") fun setTheme(value: Theme) { theme = value }

    var hideSensitiveContent: Boolean
        get() {
            // True only when the flag equals 1, so 0 or 2 give false. A missing record or null
            // flag falls back to the stored preference.
            return userModel?.hideSensitiveContent?.equals(1) ?: SharedPreferenceManager.hideSensitiveContent
        }
        set(value) {
            userModel?.hideSensitiveContent = if (value) 1 else 0
            updateUserInfo(userModel)
            SharedPreferenceManager.hideSensitiveContent = value
        }


    /**
     * Autoplay on LTE uses the same 1/0 integer flag and preference fallback as
     * hideSensitiveContent.
     */
    var autoPlay: Boolean
        get() {
            return userModel?.isLTEAutoPlayVideo?.equals(1) ?: SharedPreferenceManager.autoplayLTE
        }
        set(value) {
            userModel?.isLTEAutoPlayVideo = if (value) 1 else 0
            updateUserInfo(userModel)
            SharedPreferenceManager.autoplayLTE = value
        }

    /**
     * Assigns through the private setter so the record is persisted, then hands the same record to
     * the analytics user.
     */
    fun updateUserInfo(userModel: UserModel?) {
        ConfigManager.userModel = userModel
        AnalyticsManager.getInstance(App.getAppContext()).setMixpanelUser(userModel)
    }

    /**
     * Each optional key is applied only when present, so a partial payload leaves earlier values
     * untouched. Integer flags are true only for 1. Unlike the other keys, version is read with no
     * has() check.
     */
    fun updateConfig(jsonConfig: JsonObject) {
        if (jsonConfig.has("should_update")) {
            SharedPreferenceManager.isShouldUpdateApp = jsonConfig["should_update"].asInt == 1
        }

        if (jsonConfig.has("must_update")) {
            SharedPreferenceManager.isMustUpdateApp = jsonConfig["must_update"].asInt == 1
        }

        SharedPreferenceManager.setConfigVersion(jsonConfig["version"].asInt)

        if (jsonConfig.has("user_photo_compression")) {
            // The server sends a fraction, which is scaled to a percentage and truncated: 0.75
            // gives 75, and 0.755 also gives 75.
            CompressionManager.avatarCompressValue = (jsonConfig["user_photo_compression"].asDouble * 100).toInt()
        }

        if (jsonConfig.has("feed_photo_compression")) {
            CompressionManager.imageCompressValue = (jsonConfig["feed_photo_compression"].asDouble * 100).toInt()
        }

        if (jsonConfig.has("user_photo_size")) {
            CompressionManager.avatarSizeValue = jsonConfig["user_photo_size"].asInt
        }

        if (jsonConfig.has("feed_photo_size")) {
            CompressionManager.imageSizeValue = jsonConfig["feed_photo_size"].asInt
        }

        if (jsonConfig.has("map_style_dark")) {
            // Applied to MapHelper at once and also persisted, so both the live style and the
            // stored copy change together.
            jsonConfig["map_style_dark"].asString.run {
                MapHelper.setMapStyleDarkJson(this)
                SharedPreferenceManager.mapStyleDarkJson = this
            }
        }

        if (jsonConfig.has("map_style")) {
            jsonConfig["map_style"].asString.run {
                MapHelper.setMapStyleJson(this)
                SharedPreferenceManager.mapStyleJson = this
            }
        }

        if (jsonConfig.has("translate_language")) {
            // Parsed with the shared Gson instance into a Language before being stored.
            jsonConfig["translate_language"].asJsonObject.run {
                SharedPreferenceManager.translateLanguage =
                    JsonUtils.getGSON().fromJson(this, Language::class.java)
            }
        }

        if (jsonConfig.has("localizable")) {
            jsonConfig["localizable"].asJsonObject.run {
                // Stored as the raw JSON object and not parsed here.
                SharedPreferenceManager.localizableFile = this
            }
        }

        if (jsonConfig.has("app_url")) {
            jsonConfig["app_url"].asString.run {
                SharedPreferenceManager.appUrl = this
            }
        }

        if (jsonConfig.has("validation")) {
            jsonConfig["validation"].asJsonObject.run {
                // Goes through the validationModel setter, so the cache and preferences are both
                // replaced.
                ConfigManager.validationModel = JsonUtils.getGSON().fromJson(this, Validation::class.java)
            }
        }

        if (jsonConfig.has("socket_url")) {
            SharedPreferenceManager.socketURL = jsonConfig["socket_url"].asString
        }

        if (jsonConfig.has("chunk_size")) {
            SharedPreferenceManager.chunkSize = jsonConfig["chunk_size"].asInt
        }

        if (jsonConfig.has("video_upload_type")) {
            jsonConfig["video_upload_type"].asString.run {
                SharedPreferenceManager.videoUploadType = this
            }
        }

        if (jsonConfig.has("stream_rewind_duration")) {
            SharedPreferenceManager.streamRewindDuration = jsonConfig["stream_rewind_duration"].asInt
        }

        if (jsonConfig.has("stream_chunk_duration")) {
            SharedPreferenceManager.streamChunkDuration = jsonConfig["stream_chunk_duration"].asInt
        }
    }
}
