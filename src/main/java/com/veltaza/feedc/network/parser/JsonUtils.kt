/*
 * Holds the shared Gson instance, with forgiving adapters for strings, numbers and other basic
 * types, and builds the request bodies sent to the core and feed APIs. The append methods take an
 * optional map, add device details or credentials read from SharedPreferenceManager, and return
 * that same map, so one body can pass through several of them. The create methods turn attachment,
 * poll, mention, hashtag and link models into an org.json array or into lists of HashMaps. Along
 * the way they leave out entries or keys that are not ready to send, such as link attachments
 * without a url.
 */
package com.veltaza.feedc.network.parser

import android.content.res.Resources
import android.net.Uri
import android.os.Build
import com.veltaza.feedc.application.K
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.models.Attachment
import com.veltaza.feedc.models.Hashtag
import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostMention
import com.veltaza.feedc.models.enums.MediaType
import com.veltaza.feedc.utils.SystemUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import org.json.JSONArray
import org.json.JSONObject

@Suppress("UNCHECKED_CAST", "NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
object JsonUtils {
    /**
     * Each adapter is wrapped with nullSafe, so a JSON null becomes a null field without reaching
     * the adapter's read; setLenient lets the reader accept relaxed JSON syntax.
     */
    @get:JvmName("GSON")
    var GSON: Gson = GsonBuilder()
        .registerTypeAdapter(Uri::class.java, UriTypeAdapter().nullSafe())
        .registerTypeAdapter(String::class.java, StringTypeAdapter().nullSafe())
        .registerTypeAdapter(Boolean::class.java, BooleanTypeAdapter().nullSafe())
        .registerTypeAdapter(Int::class.java, IntTypeAdapter().nullSafe())
        .registerTypeAdapter(Long::class.java, LongTypeAdapter().nullSafe())
        .registerTypeAdapter(Double::class.java, DoubleTypeAdapter().nullSafe())
        .registerTypeAdapter(Float::class.java, FloatTypeAdapter().nullSafe())
        .setLenient()
        .create()
    /**
     * gson and getGSON() both read GSON on every call, so they see any later reassignment of the
     * var.
     */
    val gson: Gson get() = GSON
    fun getGSON(): Gson = GSON
    /**
     * Mutates and returns initBody when one is given, otherwise a new map; all details go under
     * the single key device_info as a JsonObject, replacing any earlier value there.
     */
    fun appendDeviceInfo(initBody: HashMap<String, Any?>? = null): HashMap<String, Any?> {
        val body: HashMap<String, Any?> = initBody ?: HashMap()
        val deviceInfo = JsonObject()
        deviceInfo.addProperty(
            "system",
            "android"
        )
        deviceInfo.addProperty(
            "app_version",
            "2.20"
        )
        deviceInfo.addProperty(
            "language",
            SharedPreferenceManager.getAppLanguage() ?: K.string.kLanguageParameter()
        )
        deviceInfo.addProperty("system_version", Build.VERSION.SDK_INT)
        deviceInfo.addProperty(
            "device_id",
            SystemUtils.getDeviceID()
        )
        deviceInfo.addProperty("api_version", 60)
        // Configuration.locales exists only from API 24 (N), while older releases have just the
        // single locale field; either way the primary locale's language code, such as en, is sent.
        val deviceLanguage = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Resources.getSystem().configuration.locales?.get(0)?.language
        } else {
            Resources.getSystem().configuration.locale?.language
        }
        deviceInfo.addProperty(
            "device_language",
            deviceLanguage
        )
        // asJsonObject returns the same object, so the stored value is a Gson JsonObject and not
        // an org.json object.
        body["device_info"] = deviceInfo.asJsonObject
        return body
    }

    /**
     * Adds token and user_id (as a Long) only when they are stored; a null token is skipped, and a
     * user id of 0 is treated as absent and left out.
     */
    fun appendCoreApiCredentials(initBody: HashMap<String, Any?>? = null): HashMap<String, Any?> {
        val body: HashMap<String, Any?> = initBody ?: HashMap()
        SharedPreferenceManager.getToken()?.let {
            body["token"] = it
        }
        SharedPreferenceManager.getUserId().takeIf { it != 0L }?.let {
            body["user_id"] = it
        }
        return body
    }

    /**
     * Same rules as appendCoreApiCredentials, but the key is userId and the id is sent as a
     * String, so 42L becomes "42".
     */
    fun appendFeedApiCredentials(initBody: HashMap<String, Any?>? = null): HashMap<String, Any?> {
        val body: HashMap<String, Any?> = initBody ?: HashMap()

        SharedPreferenceManager.getToken()?.let {
            body["token"] = it
        }
        SharedPreferenceManager.getUserId().takeIf { it != 0L }?.let {
            body["userId"] = it.toString()
        }
        return body
    }

    /**
     * Builds one JSON object per attachment, choosing its fields by comparing the type string with
     * a lowercased MediaType name such as "location". A null or unmatched type falls through to
     * the last branch. org.json's put with a null value removes the key, so null fields passed to
     * it end up omitted.
     */
    fun createJsonArrayAttachments(attachments: List<Attachment>): JSONArray {
        val attachmentsArray = JSONArray()
        for (attachment in attachments) {
            val attachmentObject = JSONObject()
            if (attachment.type == MediaType.LOCATION.name.lowercase()) {
                attachment.id?.let {
                    attachmentObject.put("id", it)
                }
                attachment.title?.let {
                    attachmentObject.put("title", it)
                }
                attachment.placeType?.let {
                    attachmentObject.put("place_type", it)
                }
                attachment.placeTypeName?.let {
                    attachmentObject.put("place_type_name", it)
                }
                attachment.type?.let {
                    attachmentObject.put("type", it)
                }
                // The map object is added even when location and zoom are both null, giving "map":
                // {}; a missing latitude or longitude is sent as 0.
                attachment.map?.let {
                    val map = JSONObject()
                    attachment.map?.location?.let {
                        val location = JSONObject()
                        location.put("lat", it.latitude ?: 0)
                        location.put("lng", it.longitude ?: 0)
                        map.put("location", location)
                    }
                    attachment.map?.zoom?.let {
                        map.put("zoom", it)
                    }
                    attachmentObject.put("map", map)
                }
                attachmentsArray.put(attachmentObject)
            } else if (attachment.type == MediaType.LINK.name.lowercase()) {
                // A link attachment without a url is dropped from the array entirely.
                if (attachment.url != null) {
                    if (attachment.url != null) {
                        attachmentObject.put("url", attachment.url)
                    }
                    if (attachment.domain != null) {
                        attachmentObject.put("domain", attachment.domain)
                    }
                    if (attachment.image != null) {
                        attachmentObject.put("image", attachment.image)
                    }
                    if (attachment.title != null) {
                        attachmentObject.put("title", attachment.title)
                    }
                    attachmentObject.put("type", attachment.type)
                    attachmentObject.put("local_id", attachment.localID)
                } else {
                    continue
                }
                attachmentsArray.put(attachmentObject)
            } else if (attachment.type == MediaType.EVENT.name.lowercase()) {
                // A null id leaves no id key at all, because put with null removes it.
                attachmentObject.put("id", attachment.id?.toLong())
                attachmentObject.put("type", attachment.type)
                attachmentsArray.put(attachmentObject)
            } else {
                // Every other type, including a null type, uses this media shape; thumbnail and
                // upload_id appear only when set.
                attachmentObject.put("height", attachment.height)
                attachmentObject.put("width", attachment.width)
                // A literal "null" string is treated as a missing url
                if (!attachment.url.isNullOrEmpty() && attachment.url != "null") {
                    attachmentObject.put("url", attachment.url)
                }
                attachmentObject.put("type", attachment.type)
                attachmentObject.put("duration", attachment.durationSec)
                attachmentObject.put(
                    "local_id",
                    attachment.localID
                )
                attachmentObject.put("is_cover", attachment.isCover)
                if (attachment.thumbnail != null) {
                    attachmentObject.put("thumbnail", attachment.thumbnail)
                }
                attachment.uploadID?.let {
                    attachmentObject.put("upload_id", it)
                }
                attachmentsArray.put(attachmentObject)
            }
        }
        return attachmentsArray
    }

    /**
     * Returns plain maps, not JSON. id, title and endDate are added only when non-null, while
     * attachmentId and isCover are always present, even if null. pollAnswers is omitted rather
     * than sent empty when a poll has no answers.
     */
    fun createPollsJsonArray(polls: List<Poll>): ArrayList<HashMap<*, *>> {
        val list = ArrayList<HashMap<*, *>>()
        for (poll in polls) {
            val pollParam = HashMap<String, Any?>()
            poll.id?.let {
                pollParam["id"] = it
            }
            pollParam["attachmentId"] = poll.attachmentId
            poll.title?.let {
                pollParam["title"] = it
            }
            poll.endDate?.let {
                pollParam["endDate"] = it
            }
            pollParam["isCover"] = poll.isCover
            if (!poll.pollAnswers.isNullOrEmpty()) {
                val pollAnswersList = ArrayList<HashMap<String, Any?>>()
                for (pollAnswer in poll.pollAnswers.orEmpty()) {
                    val answerParam = HashMap<String, Any?>()
                    pollAnswer.id?.let {
                        answerParam["id"] = it
                    }
                    pollAnswer.text?.let {
                        answerParam["text"] = it
                    }
                    pollAnswersList.add(answerParam)
                }
                pollParam["pollAnswers"] = pollAnswersList
            }
            list.add(pollParam)
        }
        return list
    }

    /**
     * Copies the four fields of each mention without any filtering; HashMap keeps null values, so
     * a null field still appears as a key.
     */
    fun createMentionsJsonArray(mentions: List<PostMention>): List<HashMap<*, *>> {
        val list = ArrayList<HashMap<*, *>>()
        for (postMention in mentions) {
            val mentionParam = HashMap<String, Any?>()
            mentionParam["attachmentId"] = postMention.attachmentId
            mentionParam["mentionId"] = postMention.mentionId
            mentionParam["displayName"] = postMention.displayName
            mentionParam["mentionType"] = postMention.mentionType
            list.add(mentionParam)
        }
        return list
    }

    /**
     * One map per hashtag with attachmentId and name, null values included.
     */
    fun createHashtagsJsonArray(hashtags: List<Hashtag>): List<HashMap<*, *>> {
        val list = ArrayList<HashMap<*, *>>()
        for (hashtag in hashtags) {
            val hashtagParam = HashMap<String, Any?>()
            hashtagParam["attachmentId"] = hashtag.attachmentId
            hashtagParam["name"] = hashtag.name
            list.add(hashtagParam)
        }
        return list
    }

    /**
     * Skips media that is not ready to send: a video must count as uploaded and have an upload id
     * or a url, and a photo must have a url. The step below also updates isVideoUploaded on the
     * caller's PostLink objects.
     */
    fun createMediaJsonArray(links: List<PostLink>): List<HashMap<*, *>> {
        val list = ArrayList<HashMap<*, *>>()
        for (link in links) {
            if (link.linkType == MediaType.VIDEO.value) {
                // A video that already has a url counts as uploaded
                if (!link.isVideoUploaded) {
                    link.isVideoUploaded = link.url != null
                }
                // Take a video with isVideoUploaded false, uploadID "u1" and url null: the step
                // above leaves the flag false, so it is skipped. The same video with the flag
                // already true is kept and sent with uploadId.
                if (!link.isVideoUploaded || link.uploadID == null && link.url == null) {
                    continue
                }
            }
            if (link.linkType == MediaType.PHOTO.value && link.url == null) {
                continue
            }
            val mediaParam = HashMap<String, Any?>()
            mediaParam["attachmentId"] = link.attachmentId
            link.name?.let {
                mediaParam["name"] = it
            }
            mediaParam["linkType"] = link.linkType
            mediaParam["isCover"] = link.isCover
            // Only positive sizes are sent.
            if (link.width > 0) {
                mediaParam["width"] = link.width
            }
            if (link.height > 0) {
                mediaParam["height"] = link.height
            }
            if (link.url != null && link.url != "null") {
                mediaParam["url"] = link.url
            }
            link.length?.let {
                mediaParam["length"] = it
            }
            link.uploadID?.let {
                mediaParam["uploadId"] = it
            }
            list.add(mediaParam)
        }
        return list
    }

    /**
     * Unlike createMediaJsonArray, nothing is filtered here: every link yields a map, and a null
     * or "null" url only drops the url key.
     */
    fun createLinkPreviewJsonArray(links: List<PostLink>): List<HashMap<*, *>> {
        val list = ArrayList<HashMap<*, *>>()
        for (link in links) {
            val linkPreviewParam = HashMap<String, Any?>()
            linkPreviewParam["attachmentId"] = link.attachmentId
            linkPreviewParam["id"] = link.id
            link.title?.let {
                linkPreviewParam["title"] = it
            }
            link.domain?.let {
                linkPreviewParam["domain"] = it
            }
            link.image?.let {
                linkPreviewParam["image"] = it
            }
            if (link.url != null && link.url != "null") {
                linkPreviewParam["url"] = link.url
            }
            list.add(linkPreviewParam)
        }
        return list
    }
}
