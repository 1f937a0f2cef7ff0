/*
 * A map camera setting parsed from JSON: a zoom level, a centre location, and a viewport bounded
 * by its northeast and southwest corners. It is parceled as one int and six doubles in a fixed
 * order, and the Parcel constructor reads them back in that same order. The constructor always
 * builds new Location, Viewport and corner objects, so a restored map object never has null parts.
 */
package com.veltaza.feedc.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class MapObject() : Parcelable {
    @SerializedName("zoom") var zoom: Int? = null
    @SerializedName("location") var location: Location? = null
    @SerializedName("viewport") var viewport: Viewport? = null

    constructor(parcel: Parcel) : this() {
        zoom = parcel.readInt()
        location = Location()
        location?.latitude = parcel.readDouble()
        location?.longitude = parcel.readDouble()
        viewport = Viewport()
        viewport?.northeast = Northeast()
        viewport?.southwest = Southwest()
        viewport?.northeast?.latitude = parcel.readDouble()
        viewport?.northeast?.longitude = parcel.readDouble()
        viewport?.southwest?.latitude = parcel.readDouble()
        viewport?.southwest?.longitude = parcel.readDouble()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Each null is written as 0 or 0.0, so after a round trip a missing value comes back as
        // zero; for example, a null viewport returns with both corners at (0.0, 0.0).
        dest?.writeInt(zoom ?: 0)
        dest?.writeDouble(location?.latitude ?: 0.0)
        dest?.writeDouble(location?.longitude ?: 0.0)
        dest?.writeDouble(viewport?.northeast?.latitude ?: 0.0)
        dest?.writeDouble(viewport?.northeast?.longitude ?: 0.0)
        dest?.writeDouble(viewport?.southwest?.latitude ?: 0.0)
        dest?.writeDouble(viewport?.southwest?.longitude ?: 0.0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MapObject> {
        override fun createFromParcel(parcel: Parcel): MapObject {
            return MapObject(parcel)
        }

        override fun newArray(size: Int): Array<MapObject?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * These are inner classes, so each instance is tied to an enclosing MapObject; the Parcel
     * constructor creates them from inside one.
     */
    inner class Viewport {
        @SerializedName("northeast") var northeast: Northeast? = null
        @SerializedName("southwest") var southwest: Southwest? = null
    }

    inner class Northeast {
        @SerializedName("lat") var latitude: Double? = null
        @SerializedName("lng") var longitude: Double? = null
    }

    inner class Southwest {
        @SerializedName("lat") var latitude: Double? = null
        @SerializedName("lng") var longitude: Double? = null
    }

    inner class Location {
        @SerializedName("lat") var latitude: Double? = null
        @SerializedName("lng") var longitude: Double? = null
    }
}
