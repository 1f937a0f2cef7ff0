/*
 * Holds a settable bitrate ceiling that starts unlimited at Long.MAX_VALUE.
 */
package com.veltaza.feedc.utils.ui

class BitrateLimitter {

    var maxBitrate : Long = Long.MAX_VALUE
        private set

    fun limitMaxBitrate(bitrate: Long) {
        maxBitrate = bitrate
    }
}
