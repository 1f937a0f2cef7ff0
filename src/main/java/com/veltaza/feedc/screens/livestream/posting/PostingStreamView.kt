/*
 * Marker interface for the stream posting view, with no members.
 */
package com.veltaza.feedc.screens.livestream.posting

import com.veltaza.feedc.base.BaseView

interface PostingStreamView: BaseView {

}
