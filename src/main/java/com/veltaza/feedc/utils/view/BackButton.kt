/*
 * An image view preset as a back arrow. Both constructors set the left-arrow drawable, fit-centre
 * scaling, 10dp padding on every side, and a textMain colour tint, so the view looks the same
 * whether it is created in code or from XML attributes.
 */
package com.veltaza.feedc.utils.view

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import com.veltaza.feedc.R
import com.veltaza.feedc.extensions.dp2px
import com.veltaza.feedc.extensions.setImageColorResId

class BackButton : AppCompatImageView {

    constructor(context: Context) : super(context) {
        setImageResource(R.drawable.ic_arrow_left)
        scaleType = ImageView.ScaleType.FIT_CENTER
        val padding = resources.dp2px(10f)
        setPadding(padding, padding, padding, padding)
        setImageColorResId(R.color.textMain)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setImageResource(R.drawable.ic_arrow_left)
        scaleType = ImageView.ScaleType.FIT_CENTER
        val padding = resources.dp2px(10f)
        setPadding(padding, padding, padding, padding)
        setImageColorResId(R.color.textMain)
    }
}
