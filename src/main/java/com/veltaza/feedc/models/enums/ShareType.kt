/*
 * Plain enum of four shareable content kinds: post, event, user, livestream.
 */
package com.veltaza.feedc.models.enums

enum class ShareType {
    POST,
    EVENT,
    USER,
    LIVESTREAM
}
