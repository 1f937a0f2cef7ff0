/*
 * Gson model of a country, read from the code and name keys.
 */
package com.veltaza.feedc.models

import com.google.gson.annotations.SerializedName

class Country {
    @SerializedName("code") var code: String? = null
    @SerializedName("name") var name: String? = null
}
