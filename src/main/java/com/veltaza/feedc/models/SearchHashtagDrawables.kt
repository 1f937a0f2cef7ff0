/*
 * Picks one of three hashtag search images at random and loads it through getDrawableByID, giving
 * null when no Resources are passed in.
 */
package com.veltaza.feedc.models

import android.content.res.Resources
import android.graphics.drawable.Drawable
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.getDrawableByID
import kotlin.random.Random

object SearchHashtagDrawables {

    private val drawablesResIdList = arrayListOf(R.drawable.image_hashtag_search1, R.drawable.image_hashtag_search2, R.drawable.image_hashtag_search3)


    fun getRndHashtagDrawable(resources: Resources?): Drawable? {

        // nextInt(3) yields 0 to 2, matching the three list entries, so the bound must change with
        // the list.
        return resources?.getDrawableByID(drawablesResIdList[Random.nextInt(3)])

    }


}
