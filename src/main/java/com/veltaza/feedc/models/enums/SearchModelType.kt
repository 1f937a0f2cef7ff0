package com.veltaza.feedc.models.enums

/**
 * Search rows carry their type as the lowercase enum name ("places_list").
 */
enum class SearchModelType {
    COUNTER,
    HASHTAGS,
    HEADER,
    PLACES,
    PLACES_LIST,
    POSTS,
    USERS;

    companion object {
        fun getOrNull(type: String?): SearchModelType? = values().firstOrNull { it.name.lowercase() == type }
    }
}
