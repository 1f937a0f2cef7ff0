/*
 * Carries a poll's ids, title, end date, answer count, user and location through a Parcel.
 * writeToParcel and the parcel constructor handle the seven fields in one fixed order, and the
 * CREATOR companion turns a Parcel back into an instance.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class WidgetPollModel() : Parcelable {
	var id: String? = null
	var postId: String? = null
	var title: String? = null
	var user: PostUserModel? = null
	var location: PostLocation? = null
	var endDate: String? = null
	/**
	 * Non-null, so it is written with writeInt and starts at 0.
	 */
	var pollAnswerCount: Int = 0

	/**
	 * Reads in exactly the order writeToParcel writes. Nullable strings and null parcelables come
	 * back as null.
	 */
	constructor(parcel: Parcel) : this() {
		id = parcel.readString()
		postId = parcel.readString()
		title = parcel.readString()
		user = parcel.readParcelable(PostUserModel::class.java.classLoader)
		location = parcel.readParcelable(PostLocation::class.java.classLoader)
		endDate = parcel.readString()
		pollAnswerCount = parcel.readInt()
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeString(id)
		parcel.writeString(postId)
		parcel.writeString(title)
		parcel.writeParcelable(user, flags)
		parcel.writeParcelable(location, flags)
		parcel.writeString(endDate)
		parcel.writeInt(pollAnswerCount)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<WidgetPollModel> {
		override fun createFromParcel(parcel: Parcel): WidgetPollModel {
			return WidgetPollModel(parcel)
		}

		override fun newArray(size: Int): Array<WidgetPollModel?> {
			return arrayOfNulls(size)
		}
	}
}
