/*
 * Holds a user's profile, counters and settings as Gson maps them from JSON, and carries them
 * between Android components as a Parcelable. Each annotated field takes the JSON key named in its
 * @SerializedName, while website, theme, place, cover and hashtags have no annotation, so Gson
 * matches them by field name. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, and CREATOR hands that constructor to the platform, so the two lists
 * must always change together. shareUrl and fullName are worked out from the stored fields on
 * every read.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.veltaza.feedc.models.enums.ShareType
import com.veltaza.feedc.repository.ShareRepository
import com.google.gson.annotations.SerializedName

/**
 * The empty primary constructor gives Gson and the Parcel constructor an object with the defaults
 * below before they overwrite fields.
 */
class UserModel() : Parcelable {

    @SerializedName("email")
    var email: String? = null

    @SerializedName("first_name")
    var firstName: String? = null

    /**
     * Defaults to 1 while the other nullable Int flags default to 0, and a JSON body that omits
     * the key keeps that default.
     */
    @SerializedName("hide_sensitive_content")
    var hideSensitiveContent: Int? = 1

    @SerializedName("has_notifications")
    var hasNotification: Int? = 0

    @SerializedName("show_first_post")
    var isShowFirstPost: Int? = 0

    @SerializedName("is_verified")
    var isVerified: Int? = 0

    /**
     * isPopular and isRSS are non-null Int, so they cross the Parcel with writeInt and readInt
     * rather than writeValue, and they can never come back as null.
     */
    @SerializedName("is_popular")
    var isPopular: Int = 0

    @SerializedName("is_rss")
    var isRSS: Int = 0

    @SerializedName("phone_verified")
    var isPhoneVerified: Int? = 0

    @SerializedName("posts_count")
    var postCount: Long? = 0L

    @SerializedName("likes_count")
    var likeCount: Long? = 0L

    @SerializedName("views_count")
    var viewsCount: Long? = 0L

    @SerializedName("places_count")
    var placeCount: Long? = 0L

    @SerializedName("id")
    var id: Long? = null

    @SerializedName("chat_id")
    var chatId: Long? = null

    @SerializedName("last_name")
    var lastName: String? = null

    @SerializedName("login_type")
    var loginType: String? = null

    @SerializedName("phone")
    var phone: String? = null

    @SerializedName("photo")
    var photo: String? = null

    @SerializedName("username")
    var username: String? = null

    @SerializedName("about")
    var about: String? = null

    var website: String? = null

    @SerializedName("is_blocked")
    var isBlocked: Int? = 0

    @SerializedName("is_online")
    var isOnline: Int? = 0

    @SerializedName("timestamp")
    var timestamp: Long? = 0L

    @SerializedName("language")
    var languageCode: String? = null

    /*Settings*/

    @SerializedName("sync_contacts")
    var syncContacts: Int = 1

    /**
     * Defaults to the string "none" rather than null, so a JSON body without a theme key still
     * leaves a value here.
     */
    var theme: String? = "none"

    /* facebook \\*/

    @SerializedName("connected_to_facebook")
    var isConnectedToFacebook: Int? = 0

    /* autoplay video on lte connection \\*/

    @SerializedName("lte_autoplay")
    var isLTEAutoPlayVideo: Int? = 0

    /**
     * Starts as an empty list, but a null written to the Parcel comes back as null through
     * createTypedArrayList, so readers must still check for null.
     */
    @SerializedName("properties")
    var userProperties: MutableList<UserProperties>? = arrayListOf()

    @SerializedName("is_following")
    var isFollowing: Int = 0

    @SerializedName("last_active")
    var lastActivity: Long? = 0L

    @SerializedName("chat_permission")
    var chatPermission: String? = null

    var place: Place? = null

    @SerializedName("privacy_policy_changed")
    var privacyPolicyChanged: Int? = 0

    var cover: String? = null

    @SerializedName("followers_count")
    var followersCount: Int = 0

    @SerializedName("following_count")
    var followingCount: Int = 0

    var hashtags: MutableList<Hashtag>? = arrayListOf()

    /**
     * Prefers username over id: username "anna" gives the USER base URL plus "anna", and a null
     * username with id 42 gives the base plus "42". When both are null it returns null.
     */
    val shareUrl: String? get() {
        username?.let {
            return ShareRepository.getShareBaseUrl(ShareType.USER) + it
        }

        id?.let {
            return ShareRepository.getShareBaseUrl(ShareType.USER) + it
        }

        return null
    }

    val fullName: CharSequence? @JvmName("fullName") get() = getFullName()

    /**
     * TextUtils.isEmpty treats a null or empty lastName alike, so the result is just firstName,
     * which may itself be null. Otherwise a missing firstName turns into an empty string, so
     * firstName null and lastName "Smith" give " Smith" with a leading space.
     */
    fun getFullName(): CharSequence? {
        return if (TextUtils.isEmpty(lastName)) {
            firstName
        } else "${firstName ?: ""} ${lastName ?: ""}"
    }

    /**
     * Rebuilds the model from a Parcel written by writeToParcel. Each read must match the write at
     * the same position, or every later field is shifted.
     */
    constructor(source: Parcel) : this() {
        email = source.readString()
        firstName = source.readString()
        // readValue returns null when writeValue stored null, and as? turns both that and a value
        // of another type into null instead of throwing.
        hideSensitiveContent = source.readValue(Int::class.java.classLoader) as? Int
        hasNotification = source.readValue(Int::class.java.classLoader) as? Int
        isShowFirstPost = source.readValue(Int::class.java.classLoader) as? Int
        isVerified = source.readValue(Int::class.java.classLoader) as? Int
        isPopular = source.readInt()
        isRSS = source.readInt()
        isPhoneVerified = source.readValue(Int::class.java.classLoader) as? Int
        postCount = source.readValue(Long::class.java.classLoader) as? Long
        likeCount = source.readValue(Long::class.java.classLoader) as? Long
        viewsCount = source.readValue(Long::class.java.classLoader) as? Long
        placeCount = source.readValue(Long::class.java.classLoader) as? Long
        id = source.readValue(Long::class.java.classLoader) as? Long
        chatId = source.readValue(Long::class.java.classLoader) as? Long
        lastName = source.readString()
        loginType = source.readString()
        phone = source.readString()
        photo = source.readString()
        username = source.readString()
        about = source.readString()
        website = source.readString()
        isBlocked = source.readValue(Int::class.java.classLoader) as? Int
        isOnline = source.readValue(Int::class.java.classLoader) as? Int
        timestamp = source.readValue(Long::class.java.classLoader) as? Long
        languageCode = source.readString()
        syncContacts = source.readInt()
        theme = source.readString()
        isConnectedToFacebook = source.readValue(Int::class.java.classLoader) as? Int
        isLTEAutoPlayVideo = source.readValue(Int::class.java.classLoader) as? Int
        // Reads a list written by writeTypedList, building each element with
        // UserProperties.CREATOR.
        userProperties = source.createTypedArrayList(UserProperties.CREATOR)
        isFollowing = source.readInt()
        lastActivity = source.readValue(Long::class.java.classLoader) as? Long
        chatPermission = source.readString()
        // Uses Place's class loader so the nested Parcelable can be built, and yields null if null
        // was written.
        place = source.readParcelable<Place?>(Place::class.java.classLoader)
        privacyPolicyChanged = source.readValue(Int::class.java.classLoader) as? Int
        cover = source.readString()
        followersCount = source.readInt()
        followingCount = source.readInt()
        hashtags = source.createTypedArrayList(Hashtag.CREATOR)
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    override fun describeContents() = 0

    /**
     * writeValue stores a type tag with each boxed number, which is what lets the nullable Int and
     * Long fields come back as null. flags is passed on to the nested place.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(email)
        dest.writeString(firstName)
        dest.writeValue(hideSensitiveContent)
        dest.writeValue(hasNotification)
        dest.writeValue(isShowFirstPost)
        dest.writeValue(isVerified)
        dest.writeInt(isPopular)
        dest.writeInt(isRSS)
        dest.writeValue(isPhoneVerified)
        dest.writeValue(postCount)
        dest.writeValue(likeCount)
        dest.writeValue(viewsCount)
        dest.writeValue(placeCount)
        dest.writeValue(id)
        dest.writeValue(chatId)
        dest.writeString(lastName)
        dest.writeString(loginType)
        dest.writeString(phone)
        dest.writeString(photo)
        dest.writeString(username)
        dest.writeString(about)
        dest.writeString(website)
        dest.writeValue(isBlocked)
        dest.writeValue(isOnline)
        dest.writeValue(timestamp)
        dest.writeString(languageCode)
        dest.writeInt(syncContacts)
        dest.writeString(theme)
        dest.writeValue(isConnectedToFacebook)
        dest.writeValue(isLTEAutoPlayVideo)
        dest.writeTypedList(userProperties)
        dest.writeInt(isFollowing)
        dest.writeValue(lastActivity)
        dest.writeString(chatPermission)
        dest.writeParcelable(place, flags)
        dest.writeValue(privacyPolicyChanged)
        dest.writeString(cover)
        dest.writeInt(followersCount)
        dest.writeInt(followingCount)
        dest.writeTypedList(hashtags)
    }

    /**
     * Android finds this companion through the CREATOR name to rebuild UserModel objects and
     * arrays from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<UserModel> {
        override fun createFromParcel(parcel: Parcel): UserModel {
            return UserModel(parcel)
        }

        override fun newArray(size: Int): Array<UserModel?> {
            return arrayOfNulls(size)
        }
    }

}
