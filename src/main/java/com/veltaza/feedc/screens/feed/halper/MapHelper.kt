/*
 * Shows a styled, non-interactive Google map centred on a MapObject inside the given MapView.
 * Construction starts loading the map asynchronously. setMapLocation can be called before or after
 * the map is ready, because it stores the object and onMapReady applies it again. Style JSON is
 * cached in companion fields shared by all instances. These are filled lazily from
 * SharedPreferenceManager, once per light or dark mode, or set through the setters. clearView
 * empties the map and sets its type to none, and setMapLocation restores the normal type.
 */
package com.veltaza.feedc.screens.feed.halper

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.veltaza.feedc.database.SharedPreferenceManager
import com.veltaza.feedc.extensions.gone
import com.veltaza.feedc.extensions.visible
import com.veltaza.feedc.models.MapObject
import com.veltaza.feedc.network.ConfigManager
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.MapsInitializer
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MapStyleOptions

class MapHelper(private var mapView: MapView) : OnMapReadyCallback {

    private var map: GoogleMap? = null
    private var currentMapObject: MapObject? = null

    companion object {
        private var mapStyleJson: String? = null
        private var mapStyleDarkJson: String? = null
        /**
         * Picks the dark or light cache from ConfigManager.isDarkMode. A null or empty cached
         * value is reloaded from preferences, and the result may still be null.
         */
        fun getMapStyleJson(context: Context?) =
                when (ConfigManager.isDarkMode(context)) {
                    true -> {
                        if (mapStyleDarkJson.isNullOrEmpty()) {
                            mapStyleDarkJson = SharedPreferenceManager.mapStyleDarkJson

                        }
                        mapStyleDarkJson
                    }
                    false -> {
                        if (mapStyleJson.isNullOrEmpty()) {
                            mapStyleJson = SharedPreferenceManager.mapStyleJson
                        }
                        mapStyleJson
                    }
                }

        fun setMapStyleJson(mapStyleJson: String?) {
            MapHelper.mapStyleJson = mapStyleJson
        }

        fun setMapStyleDarkJson(mapStyleDarkJson: String?) {
            MapHelper.mapStyleDarkJson = mapStyleDarkJson
        }
    }

    init {
        // The MapView needs onCreate before it can produce a map. Passing null means there is no
        // saved state.
        mapView.onCreate(null)
        mapView.getMapAsync(this)
        mapView?.isClickable = false
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        MapsInitializer.initialize(mapView!!.context.applicationContext)
        googleMap?.let {
            map = it

            // Finds the view tagged "GoogleWatermark" and hides its parent, if that view exists.
            val mapWatermark = mapView?.findViewWithTag<View>("GoogleWatermark")?.parent as ViewGroup?

            mapWatermark?.gone()
            map?.setMapStyle(MapStyleOptions(getMapStyleJson(mapView?.context)))
            map?.uiSettings?.isMapToolbarEnabled = false
            map?.uiSettings?.setAllGesturesEnabled(false)
            // Applies any location that was stored before the map became ready.
            setMapLocation(currentMapObject)
        }
    }

    fun setMapLocation(mapObject: MapObject?) {
        currentMapObject = mapObject
        // Until onMapReady sets map, this call only remembers the object.
        if (map == null) return
        mapView?.visible()
        map?.setMapStyle(MapStyleOptions(getMapStyleJson(mapView?.context)))
        map?.let { googleMap ->
            googleMap.mapType = GoogleMap.MAP_TYPE_NORMAL
            // A missing object or location centres the map on 0.0, 0.0.
            val location = LatLng(mapObject?.location?.latitude ?: 0.0, mapObject?.location?.longitude
                    ?: 0.0)
            // A zoom of 12 animates to 12f. Without a zoom, the level is 16f.
            mapObject?.zoom?.let {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, it.toFloat()))
            } ?: kotlin.run {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16f))
            }
        }
    }

    fun clearView() {
        map?.clear()
        map?.mapType = GoogleMap.MAP_TYPE_NONE
    }

}
