/*
 * Names the screens that can host attachment cells; each holder receives one of them.
 */
package com.veltaza.feedc.screens.attachments

enum class AttachmentParentScreen{
    FEED, POST_VIEW, COMMENTS, CHAT, VIDEO_GALLERY
}
