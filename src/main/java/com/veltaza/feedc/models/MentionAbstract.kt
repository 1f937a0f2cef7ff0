/*
 * Adds the styling hooks that a Mentionable needs for its span: underline, typeface, reading and
 * setting the text colour, and background colour.
 */
package com.veltaza.feedc.models

import android.graphics.Typeface
import com.veltaza.feedc.utils.mentions.mentions.Mentionable

abstract class MentionAbstract : Mentionable {
    abstract fun isUnderlined(): Boolean

    abstract fun getTypeFace(): Typeface?

    abstract fun getTextColor(): Int

    abstract fun setTextColor(textColor: Int)

    abstract fun getBackgroundColor(): Int

}
