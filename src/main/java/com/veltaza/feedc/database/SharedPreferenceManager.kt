/*
 * Keeps the app's settings, session and small caches in one private SharedPreferences file,
 * reached through the properties and functions of a single object. Each property reads its key
 * with a fallback default and writes with a fresh editor and apply, which updates the in-memory
 * values at once and saves to disk in the background. Objects and both caches are stored as JSON
 * text through the shared Gson instance, and cache updates read the whole map, change one entry
 * and write the whole map back. logout drops the session and cache keys, clearAll drops every key,
 * and removeUnavailableFields drops keys not named by a key constant here.
 */
package com.veltaza.feedc.database

import android.content.Context
import android.content.SharedPreferences
import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.LocalizedValue
import com.veltaza.feedc.models.Language
import com.veltaza.feedc.models.SearchCache
import com.veltaza.feedc.models.Stream
import com.veltaza.feedc.models.UserModel
import com.veltaza.feedc.models.Validation
import com.veltaza.feedc.models.enums.FeedType
import com.veltaza.feedc.models.enums.Theme
import com.veltaza.feedc.network.ConfigManager
import com.veltaza.feedc.network.parser.JsonUtils
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

object SharedPreferenceManager {
    /**
     * These strings are the stored keys, so renaming one orphans the value already saved under the
     * old string. removeUnavailableFields also keeps only keys that equal one of these String
     * constants, so a new key must be declared here or it is deleted.
     */
    private const val SHARED_PREFERENCE_FILE_NAME = "user_data"
    private const val TOKEN = "token"
    private const val USER = "user"
    private const val USER_ID: String = "user_id"
    private const val HOME_FEED_STREAMS: String = "home_feed_streams"
    private const val SEARCH_CACHE: String = "search_cache"
    private const val VALIDATION: String = "validation"

    private const val CONFIG_VERSION: String = "config_version"
    private const val APP_VERSION: String = "app_version"
    private const val LOCALIZABLE : String = "localizable"
    private const val SHOULD_UPDATE_APP : String = "should_update_app"
    private const val MUST_UPDATE_APP : String = "must_update_app"
    private const val TRANSLATE_LANGUAGE : String = "translate_language"
    private const val APP_LANGUAGE: String = "app_language"
    private const val APP_URL: String = "app_url"
    private const val RATE_APP_LAST_TIMESTAMP: String = "rate_app_last_sometimes"
    private const val USE_APP_COUNT: String = "use_app_count"
    private const val SOCKET_URL: String = "socket_url"
    private const val IS_RELEASE: String = "is_release"
    private const val MAP_STYLE__DARK_JSON: String = "map_style_dark_json"
    private const val MAP_STYLE_JSON: String = "map_style_json"
    private const val LAST_GALLERY_FOLDER_ID = "last_gallery_folder_id"
    private const val CHUNK_SIZE = "chunk_size"
    private const val VIDEO_UPLOAD_TYPE = "video_upload_type"
    private const val STREAM_CHUNK_DURATION = "stream_chunk_duration"
    private const val STREAM_REWIND_DURATION = "stream_rewind_duration"
    private const val APP_THEME = "app_theme"
    private const val HIDE_SENSITIVE_CONTENT : String = "hide_sensitive_content"
    private const val AUTOPLAY : String = "autoplay"
    private const val LAST_DECLINED_DRAFT_UTC : String = "last_declined_draft_utc"
    private const val SERVER_URL: String = "server_url"

    /**
     * Opened when the object is first touched, so App.appContext must already be set by then.
     */
    private val sharedPreferences: SharedPreferences = App.appContext.getSharedPreferences(SHARED_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE)
    private val gson: Gson = JsonUtils.GSON

    var lastDeclinedDraftUTC: Long
        get() = sharedPreferences.getLong(LAST_DECLINED_DRAFT_UTC, 0)
        set(value) {
            sharedPreferences.edit().putLong(LAST_DECLINED_DRAFT_UTC, value).apply()
        }

    var autoplayLTE: Boolean
        get() = sharedPreferences.getBoolean(AUTOPLAY, true)
        set(value) {
            sharedPreferences.edit().putBoolean(AUTOPLAY, value).apply()
        }
    var hideSensitiveContent: Boolean
        get() = sharedPreferences.getBoolean(HIDE_SENSITIVE_CONTENT, false)
        set(value) {
            sharedPreferences.edit().putBoolean(HIDE_SENSITIVE_CONTENT, value).apply()
        }

    var appTheme: Theme
        get() = Theme.values().firstOrNull { it.name.toLowerCase() == sharedPreferences.getString(APP_THEME, Theme.NONE.name.toLowerCase()) } ?: Theme.NONE
        set(value) {
            sharedPreferences.edit().putString(APP_THEME, value.name.toLowerCase()).apply()
        }

    var streamRewindDuration: Int
        get() = sharedPreferences.getInt(STREAM_REWIND_DURATION, 86340)//24 h - 1 min
        set(value) {
            sharedPreferences.edit().putInt(STREAM_REWIND_DURATION, value).apply()
        }

    var streamChunkDuration: Int
        get() = sharedPreferences.getInt(STREAM_CHUNK_DURATION, 3600 * 2) //2h
        set(value) {
            sharedPreferences.edit().putInt(STREAM_CHUNK_DURATION, value).apply()
        }

    var videoUploadType: String
        get() = sharedPreferences.getString(VIDEO_UPLOAD_TYPE, "direct") ?: "direct"
        set(value) {
            sharedPreferences.edit().putString(VIDEO_UPLOAD_TYPE, value).apply()
        }

    var chunkSize: Int
        get() = sharedPreferences.getInt(CHUNK_SIZE, 5)
        set(value) {
            sharedPreferences.edit().putInt(CHUNK_SIZE, value).apply()
        }

    var lastGalleryFolderID: String?
        get() = sharedPreferences.getString(LAST_GALLERY_FOLDER_ID, null)
        set(value) {
            sharedPreferences.edit().putString(LAST_GALLERY_FOLDER_ID, value).apply()
        }
    var isRelease: Boolean
        get() = sharedPreferences.getBoolean(IS_RELEASE, true)
        set(value) {
            sharedPreferences.edit().putBoolean(IS_RELEASE, value).apply()
        }
    @JvmName("isReleaseNow") fun isRelease() = isRelease
    /**
     * When set (e.g. "http://127.0.0.1:8080/"), every server of the app is this one: REST, socket
     * and storage uploads.
     */
    var serverUrl: String?
        get() = sharedPreferences.getString(SERVER_URL, null)
        set(value) {
            sharedPreferences.edit().putString(SERVER_URL, value).apply()
        }
    var socketURL: String?
        get() = sharedPreferences.getString(SOCKET_URL, null)
        set(value) {
            sharedPreferences.edit().putString(SOCKET_URL, value).apply()
        }
    var useAppCount: Int
        get() = sharedPreferences.getInt(USE_APP_COUNT, 0)
        set(value) {
            sharedPreferences.edit().putInt(USE_APP_COUNT, value).apply()
        }
    var rateAppLastTimestamp: Long
        get() = sharedPreferences.getLong(RATE_APP_LAST_TIMESTAMP, 0)
        set(value) {
            sharedPreferences.edit().putLong(RATE_APP_LAST_TIMESTAMP, value).apply()
        }
    var appUrl: String
        get() = sharedPreferences.getString(APP_URL, "https://play.google.com/store/apps/details?id=com.veltaza.feedc") ?: "https://play.google.com/store/apps/details?id=com.veltaza.feedc"
        set(value) {
            sharedPreferences.edit().putString(APP_URL, value).apply()
        }
    var mapStyleJson: String?
        get() = sharedPreferences.getString(MAP_STYLE_JSON, null)
        set(value) {
            sharedPreferences.edit().putString(MAP_STYLE_JSON, value).apply()
        }
    var mapStyleDarkJson: String?
        get() = sharedPreferences.getString(MAP_STYLE__DARK_JSON, null)
        set(value) {
            sharedPreferences.edit().putString(MAP_STYLE__DARK_JSON, value).apply()
        }
    var appLanguage: String?
        get() = sharedPreferences.getString(APP_LANGUAGE, null)
        set(value) {
            sharedPreferences.edit().putString(APP_LANGUAGE, value).apply()
        }
    @JvmName("getAppLanguageValue") fun getAppLanguage() = appLanguage
    var translateLanguage: Language?
        get() = gson.fromJson(sharedPreferences.getString(TRANSLATE_LANGUAGE, null), Language::class.java)
        set(value) {
            sharedPreferences.edit().putString(TRANSLATE_LANGUAGE, gson.toJson(value)).apply()
        }
    var isShouldUpdateApp: Boolean
        get() = sharedPreferences.getBoolean(SHOULD_UPDATE_APP, false)
        set(value) {
            sharedPreferences.edit().putBoolean(SHOULD_UPDATE_APP, value).apply()
        }
    var isMustUpdateApp: Boolean
        get() = sharedPreferences.getBoolean(MUST_UPDATE_APP, false)
        set(value) {
            sharedPreferences.edit().putBoolean(MUST_UPDATE_APP, value).apply()
        }

    /**
     * Appends model to the list cached under text unless an entry with the same id is already
     * there, then rewrites the whole map. A duplicate id leaves the stored data untouched.
     */
    fun addSearchCache(text: String, model: SearchCache) {
        val searchCache = getSearchCache()
        val currentData = searchCache[text]?.toMutableList() ?: mutableListOf()

        if (currentData.any { it.id == model.id }) {
            return
        }

        currentData.add(model)
        searchCache[text] = currentData
        sharedPreferences.edit().putString(SEARCH_CACHE, gson.toJson(searchCache)).apply()
    }

    /**
     * Unreadable stored JSON yields an empty map, so the next addSearchCache replaces that stored
     * value with only the new entry.
     */
    fun getSearchCache(): HashMap<String, List<SearchCache>> {
        val searchCacheString = sharedPreferences.getString(SEARCH_CACHE, null)
        return if (searchCacheString != null) {
            try {
                gson.fromJson(searchCacheString, object : TypeToken<HashMap<String, List<SearchCache>>>() {}.type)
            } catch (ignored: Throwable) {
                hashMapOf()
            }
        } else {
            hashMapOf()
        }
    }

    /**
     * Replaces only the list for this feed type's value; lists for other feed types read from the
     * stored map are kept.
     */
    fun saveHomeFeedStreams(streamList: List<Stream>, feedType: FeedType) {
        val streamsHashMap = getHomeFeedCachedStreams()
        streamsHashMap[feedType.value] = streamList
        sharedPreferences.edit().putString(HOME_FEED_STREAMS, gson.toJson(streamsHashMap)).apply()
    }

    /**
     * Same fallback as getSearchCache: a missing key or unreadable JSON gives an empty map.
     */
    fun getHomeFeedCachedStreams(): HashMap<Int, List<Stream>> {
        val streamsHashMapString = sharedPreferences.getString(HOME_FEED_STREAMS, null)
        return if (streamsHashMapString != null) {
            try {
                gson.fromJson(streamsHashMapString, object : TypeToken<HashMap<Int, List<Stream>>>() {}.type)
            } catch (ignored: Throwable) {
                hashMapOf()
            }
        } else {
            hashMapOf()
        }
    }

    var validationModel: Validation?
        get() = gson.fromJson(sharedPreferences.getString(VALIDATION, null), Validation::class.java)
        set(validationId) {
            sharedPreferences.edit().putString(VALIDATION, gson.toJson(validationId)).apply()
        }

    var userId: Long
        get() = sharedPreferences.getLong(USER_ID, 0)
        set(value) {
            sharedPreferences.edit().putLong(USER_ID, value).apply()
        }
    @JvmName("getUserIdValue") fun getUserId() = userId
    @JvmName("setUserIdValue") fun setUserId(value: Long) { userId = value }

    fun setToken(token: String) {
        sharedPreferences.edit().putString(TOKEN, token).apply()
    }
    fun getToken(): String? {
        return sharedPreferences.getString(TOKEN, null)
    }
    var userModel: UserModel?
        get() {
            val user = sharedPreferences.getString(USER, null)
            return if (user != null) {
                // A user stored as null is saved as "null" and parses back to null here.
                gson.fromJson(user, UserModel::class.java)
            } else {
                null
            }
        }
        set(userModel) {
            sharedPreferences.edit().putString(USER, gson.toJson(userModel)).apply()
        }

    /**
     * Each removal is its own edit and apply. Settings such as theme, language, versions and
     * server URLs stay in place.
     */
    fun logout() {
        val preferences = sharedPreferences
        preferences.edit().remove(TOKEN).apply()
        preferences.edit().remove(USER_ID).apply()
        // Runs after the token and user id keys are removed but before the user and cache keys are
        // removed.
        ConfigManager.updateUserInfo(null)
        preferences.edit().remove(USER).apply()
        preferences.edit().remove(HOME_FEED_STREAMS).apply()
        preferences.edit().remove(SEARCH_CACHE).apply()
    }

    /**
     * Removes every key, settings included, so later reads return each property's default.
     */
    fun clearAll() {
        sharedPreferences.edit().clear().apply()
    }

    val isOnline: Boolean
        get() = userId > 0 && getToken() != null && userModel != null
    @JvmName("isOnlineNow") fun isOnline() = isOnline
    var configVersion: Int
        get() = sharedPreferences.getInt(CONFIG_VERSION, 0)
        set(value) {
            sharedPreferences.edit().putInt(CONFIG_VERSION, value).apply()
        }
    @JvmName("setConfigVersionValue") fun setConfigVersion(value: Int) { configVersion = value }
    var appVersion: Int
        get() = sharedPreferences.getInt(APP_VERSION, 0)
        set(value) {
            sharedPreferences.edit().putInt(APP_VERSION, value).apply()
        }

    /**
     * Reflects over this object's own declared fields; the String-typed ones are the key
     * constants, read statically. Any stored key not equal to one of them, for example a leftover
     * "old_flag", is removed, while "token" is kept.
     */
    fun removeUnavailableFields() {
        val keys = sharedPreferences.all.keys
        val fields = SharedPreferenceManager::class.java.declaredFields
        val stringFields = fields.filter {
            String::class.java.isAssignableFrom(it.type)
        }.map {
            it.get(SharedPreferenceManager) as String
        }

        keys.filter {
            !stringFields.contains(it)
        }.forEach {
            sharedPreferences.edit().remove(it).apply()
        }
    }

    var localizableFile: JsonObject?
        get() {
            val jsonString = sharedPreferences.getString(LOCALIZABLE, null)
            // A missing key gives null to Gson, which returns null.
            return gson.fromJson(jsonString, JsonObject::class.java)
        }
        set(localization) {
            // The first apply is Kotlin's scope function around the editor; the trailing apply
            // saves the edit.
            sharedPreferences.edit().apply {
                this.putString(LOCALIZABLE, gson.toJson(localization))
            }.apply()
            // Passes the new JSON to LocalizedValue right after saving it.
            LocalizedValue.setLocalizableJson(localization)
        }

}
