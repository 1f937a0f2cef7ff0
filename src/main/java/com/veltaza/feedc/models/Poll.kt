/*
 * Models a poll with its answers, end date and display flags, and moves it through Android
 * Parcels. writeToParcel and the Parcel constructor handle the nine fields in the same order, so
 * they must change together. The end check relies on DateUtils to turn endDate into a comparable
 * time. getAllVotesCount prefers summing the answers over the stored total.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.veltaza.feedc.utils.DateUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

class Poll() : Parcelable {
    /**
     * A fresh random id for every new poll; the Parcel constructor overwrites it with the value
     * that was written.
     */
    var attachmentId: String? = UUID.randomUUID().toString()
    var endDate: String? = null
    var isCover: Boolean = false
    var title: String? = null
    var pollAnswerCount: Int = 0
    var pollAnswers: MutableList<PollItem>? = ArrayList()
    var id: String? = null
    var isEnded: Boolean? = false
    /**
     * Defaults to true and, unlike most display state, is kept across parceling.
     */
    var isExpandedPoll: Boolean = true

    constructor(parcel: Parcel) : this() {
        attachmentId = parcel.readString()
        endDate = parcel.readString()
        // Booleans travel as a single byte: 1 for true, 0 for false, and any nonzero byte reads as
        // true.
        isCover = parcel.readByte() != 0.toByte()
        title = parcel.readString()
        id = parcel.readString()
        pollAnswers = parcel.createTypedArrayList(PollItem)
        // Nullable Boolean, so it uses readValue to match writeValue and keep a null.
        isEnded = parcel.readValue(Boolean::class.java.classLoader) as? Boolean
        pollAnswerCount = parcel.readInt()
        isExpandedPoll = parcel.readByte() != 0.toByte()
    }

    /**
     * Sets endDate to sec seconds from now, with milliseconds and zone offset; for example, sec =
     * 3600 gives a time one hour ahead in the device's default zone and locale.
     */
    fun setEndDateTimestampSeconds(sec: Long) {
        endDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault()).format(Date(System.currentTimeMillis() + sec * 1000))
    }

    /**
     * An explicit isEnded of true wins outright; otherwise the DateUtils result is scaled by 1000
     * to compare against the current time in milliseconds.
     */
    fun checkIfPollEnd(): Boolean {
        if (isEnded == true) return true
        return System.currentTimeMillis() > DateUtils.convertStringDateToUTC(endDate) * 1000
    }

    /**
     * With no answers loaded it falls back to pollAnswerCount; otherwise it sums votesCount and
     * ignores the stored total, so answers of 3 and 5 votes give 8.
     */
    fun getAllVotesCount(): Int {
        return if (pollAnswers.isNullOrEmpty()) pollAnswerCount else {
            var count = 0
            pollAnswers?.forEach { count += it.votesCount }
            count
        }
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(attachmentId)
        parcel.writeString(endDate)
        parcel.writeByte(if (isCover) 1 else 0)
        parcel.writeString(title)
        parcel.writeString(id)
        parcel.writeTypedList(pollAnswers)
        parcel.writeValue(isEnded)
        parcel.writeInt(pollAnswerCount)
        parcel.writeByte(if (isExpandedPoll) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Poll> {
        override fun createFromParcel(parcel: Parcel): Poll {
            return Poll(parcel)
        }

        override fun newArray(size: Int): Array<Poll?> {
            return arrayOfNulls(size)
        }
    }
}
