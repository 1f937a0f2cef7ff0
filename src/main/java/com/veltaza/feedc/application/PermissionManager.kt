/*
 * Checks and requests the app's runtime permissions for location, camera, microphone and external
 * storage. The is… methods read the current grant state synchronously through
 * Context.checkSelfPermission, while the request… methods go through RxPermissions, which emits
 * one Boolean after the system dialog closes. When the user refuses, each request asks
 * RxPermissions whether a rationale would still be shown. If it would not, the request opens a
 * DialogsManager alert whose positive button sends the user to the app settings screen through
 * NavigationManager. Each request asks for the same permission set that its matching check tests
 * on the running API level, so a full grant makes that check return true.
 */
package com.veltaza.feedc.application

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.veltaza.feedc.base.BaseActivity
import com.tbruyelle.rxpermissions2.RxPermissions

/**
 * Holds no state; every request builds its own RxPermissions instances around the given activity.
 */
object PermissionManager {

    /**
     * Below API 23, permissions are granted at install, so the result is true without any lookup.
     * From API 23, a null context makes let yield null, and null == true is false, so the check
     * fails. Both coarse and fine location must be granted.
     */
    fun isLocationPermissionEnabled(activity: Context?): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (activity?.let {
            activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        } == true)

    }

    /**
     * Counts as enabled only if RECORD_AUDIO is also granted, which is the same pair
     * requestCameraPermission asks for. A device with the camera granted but the microphone
     * refused returns false.
     */
    fun isCameraPermissionEnabled(activity: Context?): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (activity?.let {
            activity.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                    isMicrophonePermissionEnabled(activity)

        } == true)
    }

    fun isMicrophonePermissionEnabled(activity: Context?): Boolean {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (activity?.let {
            activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        } == true)
    }

    /**
     * From API 29, only READ_EXTERNAL_STORAGE is checked, and a null context compares null with
     * PERMISSION_GRANTED, giving false. Below API 29, the usual pre-23 shortcut applies and
     * WRITE_EXTERNAL_STORAGE is also required. For example, with read granted and write refused,
     * API 30 returns true but API 28 returns false.
     */
    fun isLibraryPermissionEnabled(activity: Context?): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity?.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        } else {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (activity?.let {
                activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            } == true)
        }
    }

    /**
     * With a null activity, nothing is requested and onPermissionGranted is never called.
     * RxPermissions emits true only when both CAMERA and RECORD_AUDIO are granted. A refusal never
     * reaches the caller.
     */
    fun requestCameraPermission(activity: BaseActivity<*>?, onPermissionGranted: () -> Unit) {
        activity?.let {
            RxPermissions(activity).request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe { granted ->
                when (granted) {
                    true -> {
                        onPermissionGranted()
                    }
                    else -> RxPermissions(activity).shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe {
                        // A refusal for which a rationale would still be shown ends here with no
                        // alert and no callback.
                        if (!it) {
                            DialogsManager.showAlert(activity,
                                    K.string.deniedCameraTitle(),
                                    K.string.deniedCameraSubtitle(),
                                    K.string.settings(), K.string.cancel(),
                                    onPositiveButtonClicked = { NavigationManager.getInstance(activity).navigateToAppSettings() },
                                    onNegativeButtonClicked = {})
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the other requests, this one reports every outcome. A grant calls
     * onPermissionGranted, a refusal with a rationale still available calls onPermissionDenied if
     * it was supplied, and a refusal without one goes to onPermissionAlwaysDenied.
     */
    fun requestLocationPermission(activity: BaseActivity<*>?, onPermissionGranted: () -> Unit, onPermissionDenied: (() -> Unit)? = null, onPermissionAlwaysDenied: (() -> Unit)? = null) {
        activity?.let {
            RxPermissions(activity).request(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).subscribe { granted ->
                when (granted) {
                    true -> onPermissionGranted()
                    else -> RxPermissions(activity).shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION).subscribe {
                        // No rationale means the user chose "don't ask again"
                        if (!it) {
                            // Supplying onPermissionAlwaysDenied replaces the built-in settings
                            // alert, so the caller decides the whole response to a permanent
                            // refusal.
                            if (onPermissionAlwaysDenied != null) {
                                onPermissionAlwaysDenied.invoke()
                            } else {
                                DialogsManager.showAlert(activity,
                                        K.string.deniedLocationTitle(),
                                        K.string.deniedLocationSubtitle(),
                                        K.string.settings(), K.string.cancel(),
                                        onPositiveButtonClicked = { NavigationManager.getInstance(activity).navigateToAppSettings() },
                                        onNegativeButtonClicked = {})
                            }
                        } else {
                            // Left null by default, so a plain refusal is silent unless the caller
                            // passes a handler.
                            onPermissionDenied?.invoke()
                        }
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as the camera request, but for RECORD_AUDIO alone. A null activity or
     * a refusal with a rationale still available ends without any callback.
     */
    fun requestMicrophonePermission(activity: BaseActivity<*>?, onPermissionGranted: () -> Unit) {
        activity?.let {
            RxPermissions(activity).request(Manifest.permission.RECORD_AUDIO).subscribe { granted ->
                when (granted) {
                    true -> onPermissionGranted()
                    else -> RxPermissions(activity).shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO).subscribe {
                        if (!it) {
                            DialogsManager.showAlert(activity,
                                    K.string.deniedMicrophoneTitle(),
                                    K.string.deniedMicrophoneSubtitle(),
                                    K.string.settings(), K.string.cancel(),
                                    onPositiveButtonClicked = { NavigationManager.getInstance(activity).navigateToAppSettings() },
                                    onNegativeButtonClicked = {})
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the permission set by API level to match isLibraryPermissionEnabled. Both branches
     * show the same photo-library alert when no rationale remains.
     */
    fun requestLibraryPermission(activity: BaseActivity<*>?, onPermissionGranted: () -> Unit) {
        activity?.let {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                RxPermissions(activity).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe { granted ->
                    when (granted) {
                        true -> onPermissionGranted()
                        else -> RxPermissions(activity).shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe {
                            if (!it) {
                                DialogsManager.showAlert(activity,
                                        K.string.deniedPhotoLibraryTitle(),
                                        K.string.deniedPhotoLibrarySubtitle(),
                                        K.string.settings(), K.string.cancel(),
                                        onPositiveButtonClicked = { NavigationManager.getInstance(activity).navigateToAppSettings() },
                                        onNegativeButtonClicked = {})
                            }
                        }
                    }
                }
            } else {
                // From API 29, only the read permission is requested, so WRITE_EXTERNAL_STORAGE is
                // never asked for on these versions.
                RxPermissions(activity).request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe { granted ->
                    when (granted) {
                        true -> onPermissionGranted()
                        else -> RxPermissions(activity).shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE).subscribe {
                            if (!it) {
                                DialogsManager.showAlert(activity,
                                        K.string.deniedPhotoLibraryTitle(),
                                        K.string.deniedPhotoLibrarySubtitle(),
                                        K.string.settings(), K.string.cancel(),
                                        onPositiveButtonClicked = { NavigationManager.getInstance(activity).navigateToAppSettings() },
                                        onNegativeButtonClicked = {})
                            }
                        }
                    }
                }
            }
        }
    }
}
