/*
 * A marker contract for the publish-story screen that adds nothing to BaseView.
 */
package com.veltaza.feedc.screens.livestream.publish

import com.veltaza.feedc.base.BaseView

interface PublishStoryView : BaseView {

}
