/*
 * Plain enum of seven posting kinds, with no attached values.
 */
package com.veltaza.feedc.models.enums

enum class PostingType {
    POST,
    GALLERY,
    MENTION,
    POLL,
    HASHTAG,
    H2,
    EDIT
}
