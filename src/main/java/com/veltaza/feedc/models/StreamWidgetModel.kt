/*
 * Pairs an optional Stream with a widget type, which defaults to STREAM.
 */
package com.veltaza.feedc.models

import com.veltaza.feedc.models.enums.StreamWidgetModelType

class StreamWidgetModel {

    var stream: Stream? = null

    var type: StreamWidgetModelType = StreamWidgetModelType.STREAM
}
