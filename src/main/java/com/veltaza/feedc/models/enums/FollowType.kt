/*
 * Plain enum with two follow kinds: post and stream.
 */
package com.veltaza.feedc.models.enums

enum class FollowType {
    POST,
    STREAM;
}
