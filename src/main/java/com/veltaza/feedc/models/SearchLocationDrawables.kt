/*
 * Picks one of four location search images at random and loads it through getDrawableByID; a null
 * Resources gives a null Drawable.
 */
package com.veltaza.feedc.models

import android.content.res.Resources
import android.graphics.drawable.Drawable
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.getDrawableByID
import kotlin.random.Random

object SearchLocationDrawables {

    private val drawablesResIdList = arrayListOf(R.drawable.image_location_search1, R.drawable.image_location_search2, R.drawable.image_location_search3, R.drawable.image_location_search4)


    fun getRndLocationDrawable(resources: Resources?): Drawable? {
        // nextInt(4) yields 0 to 3, matching the four list entries, so the bound must grow with
        // the list.
        return resources?.getDrawableByID(drawablesResIdList[Random.nextInt(4)])
    }


}
