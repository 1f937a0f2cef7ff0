/*
 * Declares the screen callbacks the presenter drives: loading a URL, closing, clearing input and
 * showing post data.
 */
package com.veltaza.feedc.screens.browser

import com.veltaza.feedc.base.BaseView
import com.veltaza.feedc.models.PostModel

interface BrowserView : BaseView {

    fun initWebView(url: String)
    fun close()
    fun clearCommentInput()
    fun initPostProperties(postModel: PostModel?)
}
