/*
 * Plain enum of four stream widget model kinds, with no attached values.
 */
package com.veltaza.feedc.models.enums

enum class StreamWidgetModelType {
    STREAM,
    START_STREAM,
    EXPLORE_STREAM,
    EMPTY
}
