/*
 * Wraps one nullable CurrentWeather so it can be passed in a Parcel, and the CREATOR companion
 * rebuilds it on the reading side.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable

class WeatherWidgetModel() : Parcelable {
	var current: CurrentWeather? = null

	constructor(parcel: Parcel) : this() {
		// The classLoader lets readParcelable find CurrentWeather's CREATOR. A null current comes
		// back as null.
		current = parcel.readParcelable(CurrentWeather::class.java.classLoader)
	}

	override fun writeToParcel(parcel: Parcel, flags: Int) {
		parcel.writeParcelable(current, flags)
	}

	override fun describeContents(): Int {
		return 0
	}

	companion object CREATOR : Parcelable.Creator<WeatherWidgetModel> {
		override fun createFromParcel(parcel: Parcel): WeatherWidgetModel {
			return WeatherWidgetModel(parcel)
		}

		override fun newArray(size: Int): Array<WeatherWidgetModel?> {
			return arrayOfNulls(size)
		}
	}
}
