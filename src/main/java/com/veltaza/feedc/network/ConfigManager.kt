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
     * Loaded from preferences on first read. While nothing is stored, every read queries
     * preferences again. Writes go only through updateUserInfo and are persisted.
     */
    var userModel: UserModel? = null
        get() {
            if (field == null) {
                field = SharedPreferenceManager.getUserModel()
            }
            return field
        }
        private set(userModel) {
            field = userModel
            SharedPreferenceManager.setUserModel(userModel)
        }

    var validationModel: Validation? = null
        get() {
            if (field == null) {
                field = SharedPreferenceManager.getValidationModel()
            }
            return field
        }
        set(value) {
            field = value
            SharedPreferenceManager.setValidationModel(value)
        }

    /**
     * An explicit DARK or LIGHT choice wins. NONE follows the system night mode, and a null
     * context means light.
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
            // The user model's string takes precedence over the stored app theme. It is matched
            // lowercase, so "dark" gives DARK, and anything unrecognised gives NONE.
            val theme =
                userModel?.theme ?: SharedPreferenceManager.getAppTheme().name.toLowerCase()
            return when (theme) {
                Theme.DARK.name.toLowerCase() -> Theme.DARK
                Theme.LIGHT.name.toLowerCase() -> Theme.LIGHT
                else -> Theme.NONE
            }
        }
        set(value) {
            // The theme is written to the user model (persisted and sent to analytics) and also to
            // app preferences, so it survives when no user model exists.
            userModel?.theme = value.name.toLowerCase()
            updateUserInfo(userModel)
            SharedPreferenceManager.setAppTheme(value)
        }

    var hideSensitiveContent: Boolean
        get() {
            // Only the value 1 counts as true. A missing model or field falls back to the stored
            // preference.
            return userModel?.hideSensitiveContent?.equals(1) ?: SharedPreferenceManager.getHideSensitiveContent()
        }
        set(value) {
            userModel?.hideSensitiveContent = if (value) 1 else 0
            updateUserInfo(userModel)
            SharedPreferenceManager.setHideSensitiveContent(value)
        }


    var autoPlay: Boolean
        get() {
            return userModel?.isLTEAutoPlayVideo?.equals(1) ?: SharedPreferenceManager.getAutoplayLTE()
        }
        set(value) {
            userModel?.isLTEAutoPlayVideo = if (value) 1 else 0
            updateUserInfo(userModel)
            SharedPreferenceManager.setAutoplayLTE(value)
        }

    fun updateUserInfo(userModel: UserModel?) {
        ConfigManager.userModel = userModel
        // The analytics user is updated even when the model is null.
        AnalyticsManager.getInstance(App.getAppContext()).setMixpanelUser(userModel)
    }

    fun updateConfig(jsonConfig: JsonObject) {
        if (jsonConfig.has("should_update")) {
            SharedPreferenceManager.setShouldUpdateApp(jsonConfig["should_update"].asInt == 1)
        }

        if (jsonConfig.has("must_update")) {
            SharedPreferenceManager.setMustUpdateApp(jsonConfig["must_update"].asInt == 1)
        }

        // "version" is the only key read without a has() check. A config lacking it throws here,
        // after the update flags above are already stored.
        SharedPreferenceManager.setConfigVersion(jsonConfig["version"].asInt)

        if (jsonConfig.has("user_photo_compression")) {
            // The fraction is scaled to a percentage and truncated: 0.75 gives 75, and 0.759 also
            // gives 75.
            CompressionManager.setAvatarCompressValue((jsonConfig["user_photo_compression"].asDouble * 100).toInt())
        }

        if (jsonConfig.has("feed_photo_compression")) {
            CompressionManager.setImageCompressValue((jsonConfig["feed_photo_compression"].asDouble * 100).toInt())
        }

        if (jsonConfig.has("user_photo_size")) {
            CompressionManager.setAvatarSizeValue(jsonConfig["user_photo_size"].asInt)
        }

        if (jsonConfig.has("feed_photo_size")) {
            CompressionManager.setImageSizeValue(jsonConfig["feed_photo_size"].asInt)
        }

        if (jsonConfig.has("map_style_dark")) {
            // The style is applied to MapHelper at once and also stored for later launches.
            jsonConfig["map_style_dark"].asString.run {
                MapHelper.setMapStyleDarkJson(this)
                SharedPreferenceManager.setMapStyleDarkJson(this)
            }
        }

        if (jsonConfig.has("map_style")) {
            jsonConfig["map_style"].asString.run {
                MapHelper.setMapStyleJson(this)
                SharedPreferenceManager.setMapStyleJson(this)
            }
        }

        if (jsonConfig.has("translate_language")) {
            jsonConfig["translate_language"].asJsonObject.run {
                SharedPreferenceManager.setTranslateLanguage(
                    JsonUtils.getGSON().fromJson(this, Language::class.java)
                )
            }
        }

        if (jsonConfig.has("localizable")) {
            jsonConfig["localizable"].asJsonObject.run {
                SharedPreferenceManager.setLocalizableFile(this)
            }
        }

        if (jsonConfig.has("app_url")) {
            jsonConfig["app_url"].asString.run {
                SharedPreferenceManager.setAppUrl(this)
            }
        }

        if (jsonConfig.has("validation")) {
            jsonConfig["validation"].asJsonObject.run {
                // Assigning through the property also persists the model.
                ConfigManager.validationModel = JsonUtils.getGSON().fromJson(this, Validation::class.java)
            }
        }

        if (jsonConfig.has("socket_url")) {
            SharedPreferenceManager.setSocketURL(jsonConfig["socket_url"].asString)
        }

        if (jsonConfig.has("chunk_size")) {
            SharedPreferenceManager.setChunkSize(jsonConfig["chunk_size"].asInt)
        }

        if (jsonConfig.has("video_upload_type")) {
            jsonConfig["video_upload_type"].asString.run {
                SharedPreferenceManager.setVideoUploadType(this)
            }
        }

        if (jsonConfig.has("stream_rewind_duration")) {
            SharedPreferenceManager.setStreamRewindDuration(jsonConfig["stream_rewind_duration"].asInt)
        }

        if (jsonConfig.has("stream_chunk_duration")) {
            SharedPreferenceManager.setStreamChunkDuration(jsonConfig["stream_chunk_duration"].asInt)
        }
    }
}
