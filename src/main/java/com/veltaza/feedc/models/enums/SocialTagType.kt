/*
 * Plain enum of five social tag kinds, with no attached values.
 */
package com.veltaza.feedc.models.enums

enum class SocialTagType {
    HASHTAG,
    MENTION,
    LINK,
    USER,
    PLACE
}
