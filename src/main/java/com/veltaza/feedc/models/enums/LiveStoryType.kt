/*
 * Plain enum of three live story kinds: stream, stories, new.
 */
package com.veltaza.feedc.models.enums

enum class LiveStoryType {
    STREAM,
    STORIES,
    NEW
}
