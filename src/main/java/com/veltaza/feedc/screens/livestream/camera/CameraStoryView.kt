/*
 * Declares no members beyond BaseView, serving as the camera screen's view type.
 */
package com.veltaza.feedc.screens.livestream.camera

import com.veltaza.feedc.base.BaseView

interface CameraStoryView: BaseView {

}
