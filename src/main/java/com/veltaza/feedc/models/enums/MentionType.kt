/*
 * Mention kinds with integer codes: 1 for user, 2 for location.
 */
package com.veltaza.feedc.models.enums

enum class MentionType(val value: Int) {
    USER(1),
    LOCATION(2)
}
