/*
 * Parcelable so the current weather can travel in an Intent or Bundle; the Parcel constructor
 * reads the fields in the exact order that writeToParcel writes them.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * The "current" object of feed/get_weather.php: an icon URL and the temperature.
 */
class CurrentWeather() : Parcelable {
    @SerializedName("icon") var icon: String? = null
    @SerializedName("temp") var temp: Double? = null

    constructor(parcel: Parcel) : this() {
        icon = parcel.readString()
        // readValue pairs with writeValue, which stores a type tag, so a null temp comes back as
        // null rather than 0.0.
        temp = parcel.readValue(Double::class.java.classLoader) as? Double
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(icon)
        parcel.writeValue(temp)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CurrentWeather> {
        override fun createFromParcel(parcel: Parcel): CurrentWeather {
            return CurrentWeather(parcel)
        }

        override fun newArray(size: Int): Array<CurrentWeather?> {
            return arrayOfNulls(size)
        }
    }
}
