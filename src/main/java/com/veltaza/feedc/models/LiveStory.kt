/*
 * The shared shape of a live story item: a cell type and an optional place.
 */
package com.veltaza.feedc.models

import com.veltaza.feedc.models.enums.LiveStoryType

interface LiveStory {
    var cellType: LiveStoryType?
    var place : Place?
}
