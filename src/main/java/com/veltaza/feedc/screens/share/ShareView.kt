/*
 * Callback through which share target clicks report the chosen item.
 */
package com.veltaza.feedc.screens.share

import com.veltaza.feedc.models.enums.ShareSocialItem

interface ShareView {
    fun shareToApplication(shareItem: ShareSocialItem?)
}
