/*
 * Media kinds with integer codes that start at 1, not 0.
 */
package com.veltaza.feedc.models.enums

enum class MediaType(val value: Int) {
    PHOTO(1),
    VIDEO(2),
    LINK(3),
    AUDIO(4),
    STREAM(5),
    LOCATION(6),
    EVENT(7)
}
