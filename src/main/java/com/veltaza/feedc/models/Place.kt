/*
 * Filled by Gson and passed between components as a Parcelable, carrying its optional MapObject
 * along with it.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * A city or country (place.php, user.place, stream.place). City ids have five or more characters,
 * country codes fewer. Coordinates of 0 or below count as missing.
 */
class Place() : Parcelable {
    @SerializedName("id") var id: String? = null
    @SerializedName("name") var name: String? = null
    @SerializedName("country") var country: String? = null
    /**
     * The default getter would be getCountryCode(), the same JVM signature as the function below,
     * so JvmName renames it to countryCode().
     */
    @SerializedName("country_code")
    @get:JvmName("countryCode")
    var countryCode: String? = null
    /**
     * These are primitive doubles: an absent key leaves 0.0, which the class comment counts as
     * missing, and writeDouble needs no null handling.
     */
    @SerializedName("latitude") var latitude: Double = 0.0
    @SerializedName("longitude") var longitude: Double = 0.0
    @SerializedName("map") var map: MapObject? = null

    fun getCountryCode(): String? = countryCode

    /**
     * The strings use readString, which returns null wherever writeString wrote a null.
     */
    constructor(parcel: Parcel) : this() {
        id = parcel.readString()
        name = parcel.readString()
        country = parcel.readString()
        countryCode = parcel.readString()
        latitude = parcel.readDouble()
        longitude = parcel.readDouble()
        // Read last because it is written last; a null map round-trips as null.
        map = parcel.readParcelable(MapObject::class.java.classLoader)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(country)
        parcel.writeString(countryCode)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeParcelable(map, flags)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Place> {
        override fun createFromParcel(parcel: Parcel): Place {
            return Place(parcel)
        }

        override fun newArray(size: Int): Array<Place?> {
            return arrayOfNulls(size)
        }
    }
}
