/*
 * A plain latitude and longitude pair, both zero until set.
 */
package com.veltaza.feedc.models

class Coordinates {
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
