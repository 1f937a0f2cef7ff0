/*
 * Lists the private list kinds a PrivateListPageFragment is created for.
 */
package com.veltaza.feedc.screens.feed.new_api.private_list

enum class PrivateListScreenType {
    DRAFTS,
    SAVED,
    VOTED,
    ARCHIVED
}
