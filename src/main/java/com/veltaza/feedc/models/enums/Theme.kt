/*
 * Plain enum of theme choices: NONE, LIGHT and DARK.
 */
package com.veltaza.feedc.models.enums

enum class Theme {
    NONE, LIGHT, DARK
}
