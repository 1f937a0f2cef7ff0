/*
 * Tracks the device location as one shared LocationListener. onStart picks a provider, preferring
 * network over GPS, and registers for updates. It then either reports connected at once or
 * schedules a 5-second check that reports failure when location services are off.
 * onLocationChanged cancels that check, stores the fix and reports connected.
 * getCurrentCoordinates prefers the stored fix, then the provider's last known location, then
 * currentPlace. onStop cancels the check and unregisters updates.
 */
package com.veltaza.feedc.application

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.veltaza.feedc.models.Coordinates
import com.veltaza.feedc.models.Place
import android.location.LocationManager as AndroidLocationManager

object LocationManager : LocationListener {

    private val context: Context = App.appContext
    /**
     * The safe cast yields null if the service is missing; every later call uses safe access and
     * then does nothing.
     */
    private var androidLocationManager: AndroidLocationManager? = context.getSystemService(
        Context.LOCATION_SERVICE
    ) as? AndroidLocationManager
    /**
     * Set only by onStart; null before that or when neither provider is enabled, so the last-known
     * lookup is skipped.
     */
    private var provider: String? = null
    var lastLocation: Location? = null
        private set
    /**
     * JvmName gives this function a JVM name that does not clash with the property's generated
     * getter.
     */
    @JvmName("getLastLocationValue") fun getLastLocation() = lastLocation
    var currentPlace: Place? = null
        set(value) {
            field = value
        }
    @JvmName("getCurrentPlaceValue") fun getCurrentPlace() = currentPlace
    @JvmName("setCurrentPlaceValue") fun setCurrentPlace(place: Place?) { currentPlace = place }
    private var locationServicesListener: LocationServicesListener? = null
    private val handler: Handler = Handler(Looper.getMainLooper())

    /**
     * 1000 * 60 * 5 = 300000 ms, the minimum time between updates.
     */
    private const val LOCATION_UPDATE_INTERVAL = 1000 * 60 * 5

    val currentCoordinates: Coordinates?
        @JvmName("currentCoordinatesValue") get() = getCurrentCoordinates()

    fun getCurrentCoordinates(): Coordinates? {
        // Queried only while no fix is held; the result is kept in lastLocation, so later calls
        // reuse it until onLocationChanged replaces it.
        if (lastLocation == null && isLocationPermisionEnabled()) provider?.let {
            lastLocation = androidLocationManager?.getLastKnownLocation(it)
        }

        return if (lastLocation == null) {
            // A latitude or longitude of exactly zero is treated as missing, so such places yield
            // null. A fresh fix in lastLocation always takes precedence over currentPlace.
            if (currentPlace?.latitude ?: 0.0 == 0.0 || currentPlace?.longitude ?: 0.0 == 0.0) {
                return null
            }
            Coordinates().apply {
                latitude = currentPlace?.latitude ?: 0.0
                longitude = currentPlace?.longitude ?: 0.0
            }
        } else {
            if (lastLocation?.latitude ?: 0.0 == 0.0 || lastLocation?.longitude ?: 0.0 == 0.0) {
                return null
            }
            Coordinates().apply {
                latitude = lastLocation?.latitude ?: 0.0
                longitude = lastLocation?.longitude ?: 0.0
            }
        }
    }

    fun onStart(locationServicesListener: LocationServicesListener?) {
        this.locationServicesListener = locationServicesListener

        //remove time out
        handler.removeCallbacksAndMessages(null)

        if (isLocationPermisionEnabled()) {
            //Get provider for current location.
            provider = if (androidLocationManager?.isProviderEnabled(
                    AndroidLocationManager.NETWORK_PROVIDER
                ) == true
            ) {
                AndroidLocationManager.NETWORK_PROVIDER
            } else if (androidLocationManager?.isProviderEnabled(
                    AndroidLocationManager.GPS_PROVIDER
                ) == true
            ) {
                AndroidLocationManager.GPS_PROVIDER
            } else {
                null
            }

            // Start requesting location if we have permission
            provider?.let {
                // Updates arrive at most every 5 minutes and only after moving 1000 m; this object
                // receives them.
                androidLocationManager?.requestLocationUpdates(
                    it, LOCATION_UPDATE_INTERVAL.toLong(), 1000F,
                    this
                )
            }

            // lastLocation survives onStop, so a later onStart with an earlier fix reports
            // connected at once.
            if (lastLocation != null) {
                locationServicesListener?.onLocationServicesConnected()
            } else {
                //on Time out
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        if (!isLocationEnabled()) {
                            // Reads the listener when it runs, so the one from the latest onStart
                            // is notified.
                            LocationManager.locationServicesListener?.onLocationServicesFailed()
                        }
                    }
                }, 5000)
            }
        }
    }

    /**
     * The listener and lastLocation are kept.
     */
    fun onStop() {
        handler.removeCallbacksAndMessages(null)
        //stop location updates
        androidLocationManager?.removeUpdates(this)
    }

    /**
     * Both coarse and fine location must be granted; coarse alone returns false.
     */
    fun isLocationPermisionEnabled(): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
    }

    fun isLocationEnabled(): Boolean {
        var locationMode = 0
        // On API 28 and up this is false when the system service is null.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            androidLocationManager?.isLocationEnabled == true
        } else {
            locationMode = Settings.Secure.getInt(
                context.contentResolver,
                Settings.Secure.LOCATION_MODE
            )
            locationMode != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    override fun onLocationChanged(location: Location) {
        //Get last location
        handler.removeCallbacksAndMessages(null)
        // This fix now takes precedence over currentPlace in getCurrentCoordinates.
        lastLocation = location
        locationServicesListener?.onLocationServicesConnected()
    }

    /**
     * Provider changes do not pick a new provider; only onStart does.
     */
    override fun onProviderEnabled(provider: String) {
    }

    override fun onProviderDisabled(provider: String) {
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {
    }

    interface LocationServicesListener {
        /**
         * Called once per location update, so it can fire many times.
         */
        fun onLocationServicesConnected()
        fun onLocationServicesFailed()
    }
}
