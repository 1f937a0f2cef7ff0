/*
 * Plain enum of eleven push open targets, with no attached values.
 */
package com.veltaza.feedc.models.enums

enum class PushOpenType {
    ANY,
    CHAT,
    NOTIFICATIONS,
    STREAM,
    LIVESTREAM,
    LIVE,
    POST,
    PLACE,
    EVENT,
    EVENTS_LIST,
    USER
}
