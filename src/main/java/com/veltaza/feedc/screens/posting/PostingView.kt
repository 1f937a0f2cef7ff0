/*
 * Describes what the posting screen provides to the code that drives it. It exposes the post's
 * title, HTML and raw text, media and polls. It also shows draft and error states, and manages the
 * gallery, attachments, links and the selected-media menu.
 */
package com.veltaza.feedc.screens.posting

import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PostLink
import com.veltaza.feedc.models.PostModel
import com.veltaza.feedc.screens.autocomplete.AutoCompleteView

interface PostingView : AutoCompleteView {
    fun getPostTitle(): String
    fun getPostHtmlText(): String
    fun getPostRawText(): String
    fun getPostMediaList(): List<PostLink>
    fun getPostPolls(): List<Poll>
    fun openGallery()
    fun hideGallery(isForce: Boolean)
    fun showEditableError(error: String)
    fun showSavedDraft()
    fun showSavingDraft()
    fun tryToSaveDraft(force: Boolean = false, withLocalCallback: Boolean = true)
    /**
     * Receives upload progress for a single attachment, identified by its attachment ID.
     */
    fun updateUploadingProgress(attachmentId: String?, progress: Int)
    fun finish()
    fun addAttachment(media: PostLink)
    fun addLink(attachment: PostLink?)
    fun showSelectedMediaMenu()
    fun hideSelectedMediaMenu()
    fun initEditMode(editablePost: PostModel?)
}
