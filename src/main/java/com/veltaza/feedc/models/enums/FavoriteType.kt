/*
 * Plain enum of three favorite kinds: place, event and post.
 */
package com.veltaza.feedc.models.enums

enum class FavoriteType {
    PLACE,
    EVENT,
    POST;
}
