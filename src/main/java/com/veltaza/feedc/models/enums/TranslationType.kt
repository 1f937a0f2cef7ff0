/*
 * Plain enum marking whether translated text belongs to a post or a comment.
 */
package com.veltaza.feedc.models.enums

enum class TranslationType {
    POST,
    COMMENT
}
