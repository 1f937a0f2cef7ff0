/*
 * Requests a link preview from the presenter and, once it returns, strips the link from the field.
 * Nothing happens when the presenter is null.
 */
package com.veltaza.feedc.screens.posting

import com.veltaza.feedc.utils.mentions.MentionsEditText

class LinkPreviewHandler(private val activity: PostingActivity) : Function2<MentionsEditText, String, Unit> {

    override fun invoke(textField: MentionsEditText, link: String) {
        activity.presenter?.getLinkPreview(link) {
            // The link is stripped only with the cursor at the end. For example, "see a.com "
            // becomes "see ". Text not ending in the link plus a space stays unchanged.
            if (textField.selectionStart == textField.length()) {
                activity.handleInputLinks(false)
                textField.setText(textField.text?.removeSuffix(link + " "))
                activity.handleInputLinks(true)
            }
        }
    }
}
