/*
 * Feed kinds, each carrying an integer code from 0 to 9.
 */
package com.veltaza.feedc.models.enums

enum class FeedType(val value: Int) {
    LOCAL(0),
    NEWS(1),
    TRENDING(2),
    FOLLOWING(3),
    FOR_YOU(4),
    HASHTAG(5),
    POLL(6),
    CITY(7),
    COUNTRY(8),
    WORLD(9);

    /**
     * Only CITY, COUNTRY and WORLD count here; LOCAL does not.
     */
    val isLocationFeed: Boolean
        get() = this == CITY || this == COUNTRY || this == WORLD
}
