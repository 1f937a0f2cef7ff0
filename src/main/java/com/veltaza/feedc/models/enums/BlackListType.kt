/*
 * Plain enum with two constants separating blocked users from hidden users.
 */
package com.veltaza.feedc.models.enums

enum class BlackListType {
    BLOCKED_USERS,
    HIDDEN_USERS;
}
