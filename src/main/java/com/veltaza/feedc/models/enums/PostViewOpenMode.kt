/*
 * Plain enum of two post view open modes: comments or none.
 */
package com.veltaza.feedc.models.enums

enum class PostViewOpenMode {
    COMMENTS,
    NONE
}
