/*
 * A mention drawn as a span in text: underlined, in bold Helvetica Neue, in a text colour from the
 * current activity's resources, on a transparent background. Both the colour lookup in init and
 * getBackgroundColor read App.currentActivity, and when it is missing they fall back to red or 0.
 * The suggestion and display text come from title. Parceling writes five strings in a fixed order,
 * and subclasses add their own values after calling super.writeToParcel.
 */
package com.veltaza.feedc.models

import android.graphics.Color
import android.graphics.Typeface
import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.R
import com.veltaza.feedc.application.App
import com.veltaza.feedc.base.BaseActivity
import com.veltaza.feedc.utils.SystemUtils
import com.veltaza.feedc.utils.mentions.mentions.Mentionable

open class Mention() : MentionAbstract() {

    var type: String? = null

    var title: String? = null
    var subtitle: String? = null
    var photo: String? = null
    var id: String? = null
        get() {
            return when (type) {
                "user" -> field?.toDoubleOrNull()?.toLong()?.toString()
                else -> field
            }
        }
    private var textColor: Int = -65536

    init {
        val activity: BaseActivity<*>? = App.currentActivity
        textColor = if (activity != null && activity.resources != null) {
            activity.resources.getColor(R.color.textMain)
        } else {
            Color.RED
        }
        // Init runs for subclasses too, so a HashtagMention starts with type "hashtag"; the Parcel
        // constructor later replaces it with the parceled value.
        type = if (this is HashtagMention) "hashtag" else null
    }

    override fun isUnderlined(): Boolean {
        return true
    }

    override fun getTypeFace(): Typeface? {
        return SystemUtils.getFontWithStyle(R.font.helvetica_neue, Typeface.BOLD)
    }

    override fun getTextColor(): Int {
        return textColor

    }

    override fun setTextColor(textColor: Int) {
        this.textColor = textColor
    }

    override fun getBackgroundColor(): Int {
        val activity: BaseActivity<*>? = App.currentActivity

        return if (activity != null && activity.resources != null) {
            activity.resources.getColor(android.R.color.transparent)
        } else {
            0
        }
    }

    override fun getSuggestibleId(): Int {
        // Neither this class nor MentionAbstract overrides hashCode, so two mentions with equal
        // fields still get different ids.
        return hashCode()
    }

    override fun getSuggestiblePrimaryText(): String? {
        return title ?: ""
    }

    override fun getTextForDisplayMode(mode: Mentionable.MentionDisplayMode?): String? {
        return title ?: ""
    }

    override fun getDeleteStyle(): Mentionable.MentionDeleteStyle? {
        return Mentionable.MentionDeleteStyle.FULL_DELETE
    }

    constructor(parcel: Parcel) : this() {
        title = parcel.readString()
        subtitle = parcel.readString()
        photo = parcel.readString()
        type = parcel.readString()
        id = parcel.readString()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(subtitle)
        parcel.writeString(photo)
        parcel.writeString(type?.toString())
        parcel.writeString(id)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Mention> {
        override fun createFromParcel(parcel: Parcel): Mention {
            return Mention(parcel)
        }

        override fun newArray(size: Int): Array<Mention?> {
            return arrayOfNulls(size)
        }
    }

}
