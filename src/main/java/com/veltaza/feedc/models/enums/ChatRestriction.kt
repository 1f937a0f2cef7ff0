/*
 * Plain enum of three chat restriction levels: nobody, contacts, everyone.
 */
package com.veltaza.feedc.models.enums

enum class ChatRestriction {
    NOBODY,
    CONTACTS,
    EVERYONE;
}
