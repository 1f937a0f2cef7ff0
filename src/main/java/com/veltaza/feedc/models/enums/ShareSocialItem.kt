/*
 * Lists the share targets and maps each one to a display name, an icon, a numeric share code, an
 * analytics label and an app package id. Each property is an exhaustive when over all eight
 * constants. A new constant will not compile until every property has a branch for it.
 */
package com.veltaza.feedc.models.enums

import android.graphics.drawable.Drawable

import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.getDrawableByID

enum class ShareSocialItem {
    FEEDC, FACEBOOK, FB_MESSENGER, WHATSAPP, VIBER, TELEGRAM, TWITTER, LINK;

    /**
     * The text is fetched through K.string on each access and is never stored on the constant.
     */
    val socialName: String
        get() = when (this) {
            FEEDC -> K.string.feedc()
            FACEBOOK -> K.string.shareFacebook()
            FB_MESSENGER -> K.string.shareFacebookMessenger()
            TWITTER -> K.string.shareTwitter()
            WHATSAPP -> K.string.shareWhatsapp()
            VIBER -> K.string.shareViber()
            TELEGRAM -> K.string.shareTelegram()
            LINK -> K.string.shareCopyLink()
        }

    /**
     * This is recomputed from App.appContext resources on every read, and the declared type allows
     * null.
     */
    val socialImage: Drawable?
        get() = when (this) {
            FEEDC -> App.appContext.resources.getDrawableByID(R.drawable.image_feedc_share)
            FACEBOOK -> App.appContext.resources.getDrawableByID(R.drawable.image_facebook)
            FB_MESSENGER -> App.appContext.resources.getDrawableByID(R.drawable.image_messenger)
            TWITTER -> App.appContext.resources.getDrawableByID(R.drawable.image_twitter)
            WHATSAPP -> App.appContext.resources.getDrawableByID(R.drawable.image_whatsapp)
            VIBER -> App.appContext.resources.getDrawableByID(R.drawable.image_viber)
            TELEGRAM -> App.appContext.resources.getDrawableByID(R.drawable.image_telegram)
            LINK -> App.appContext.resources.getDrawableByID(R.drawable.ic_share_link)
        }

    /**
     * The codes skip 2 and 3. FEEDC and LINK both return -1, so this value alone cannot tell those
     * two apart.
     */
    val shareValue: Int
        get() = when (this) {
            FEEDC -> -1//feedc
            FACEBOOK -> 0//facebook
            FB_MESSENGER -> 1//facebook messenger
            TWITTER -> 4//twitter
            WHATSAPP -> 5//whatsapp
            VIBER -> 6//viber
            TELEGRAM -> 7//telegram
            LINK -> -1//link
        }

    /**
     * These are fixed literal strings, independent of the K.string texts used by socialName.
     */
    val analyticsType: String
        get() = when (this) {
            FEEDC -> "repost"
            FACEBOOK -> "Facebook"
            FB_MESSENGER -> "Facebook Messenger"
            TWITTER -> "Twitter"
            WHATSAPP -> "WhatsApp"
            VIBER -> "Viber"
            TELEGRAM -> "Telegram"
            LINK -> "Link Copied"
        }

    /**
     * App package id of the target. FACEBOOK, FB_MESSENGER, TWITTER and LINK return an empty
     * string here.
     */
    val bundleId: String
        get() = when (this) {
            FEEDC -> "com.veltaza.feedc"
            FACEBOOK -> ""
            FB_MESSENGER -> ""
            TWITTER -> ""
            WHATSAPP -> "com.whatsapp"
            VIBER -> "com.viber.voip"
            TELEGRAM -> "org.telegram.messenger"
            LINK -> ""
        }
}
