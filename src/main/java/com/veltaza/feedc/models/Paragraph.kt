/*
 * One block of content: a ParagraphType tag plus text, media links and a poll, defaulting to TEXT.
 */
package com.veltaza.feedc.models

class Paragraph {

    enum class ParagraphType {
        TEXT, TITLE, MEDIA, POLL
    }

    var text: String? = null
    var type: ParagraphType = ParagraphType.TEXT
    var media: MutableList<PostLink> = ArrayList()
    var poll: Poll? = null
}
