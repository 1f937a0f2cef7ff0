/*
 * Formats numbers for display as compact thousand or million abbreviations, as metre or kilometre
 * distances, or as counted nouns in the right plural form. Every suffix and word comes from
 * K.string. Each Lingvo wrapper passes its one, few and many word forms to the private lingvo
 * picker. The @JvmName functions expose some of these as plain non-extension functions.
 */
package com.veltaza.feedc.extensions

import com.veltaza.feedc.application.K
import kotlin.math.abs

/**
 * Formats big numbers to shorter format
 */
fun Number.bigNumberFormat(): String {
    // The number is truncated to a Long first, so any fraction is dropped, and the sign is kept
    // apart from the magnitude.
    val sign = if (toLong() < 0) "-" else ""
    val value = abs(toLong()).toDouble()
    return when {
        // For example, 1500 becomes 1.5, which is formatted as "1.5" plus the thousands suffix,
        // while 2000 becomes "2.0" and then "2" once ".0" is removed. A comma that some locales
        // use as the decimal separator is turned into a dot.
        value >= 1000 && value <= 999999.99 -> "$sign${String.format("%.1f${K.string.kmFormattedK()}", value / 1000).replace(",", ".").replace(".0", "")}"
        // Values of a million and up are divided by 1,000,000 in the same way, so 2500000 gives
        // "2.5" plus the million suffix.
        value >= 1000000 -> "$sign${String.format("%.1f${K.string.kmFormattedM()}", value / 1000000).replace(",", ".").replace(".0", "")}"
        else -> "$sign${String.format("%.0f", value)}"
    }
}

@JvmName("bigNumberFormatOf") fun bigNumberFormat(number: Number) = number.bigNumberFormat()

/**
 * Formats big distance numbers to shorter format.
 */
fun Number.bigDistanceNumberFormat(): String {
    // The sign is dropped here. Below 1000 the value is shown in metres, so 250 gives "250" plus
    // the metre suffix. From 1000 up it is shown in kilometres, so 1234 gives "1.2" plus the
    // kilometre suffix.
    val value = abs(toLong()).toDouble()
    return when {
        value < 1000 -> "${String.format("%.1f${K.string.distanceMeters()}", value).replace(",", ".").replace(".0", "")}"
        else -> "${String.format("%.1f${K.string.distanceKilometers()}", value / 1000).replace(",", ".").replace(".0", "")}"
    }
}

/**
 * The wrappers that return String turn a null from lingvo into an empty string. The view, share,
 * upvote, downvote and viewer variants pass the null through instead.
 */
fun Number.votesLingvo(): String {
    return lingvo(K.string.vote1(), K.string.vote2(), K.string.vote10()) ?: ""
}

fun Number.membersLingvo(): String {
    return lingvo(K.string.member1(), K.string.member2(), K.string.member10()) ?: ""
}

fun Number.viewsLingvo(): String? {
    return lingvo(K.string.view1(), K.string.view2(), K.string.view10())
}

fun Number.sharesLingvo(): String? {
    return lingvo(K.string.share1(), K.string.share2(), K.string.share10())
}

fun Number.upvotesLingvo(): String? {
    return lingvo(K.string.upvote1(), K.string.upvote2(), K.string.upvote10())
}

fun Number.downvotesLingvo(): String? {
    return lingvo(K.string.downvote1(), K.string.downvote2(), K.string.downvote10())
}

fun Number.viewersLingvo(): String? {
    return lingvo(K.string.viewer1(), K.string.viewer2(), K.string.viewer10())
}

fun Number.postsLingvo(): String {
    return lingvo(K.string.post1(), K.string.post2(), K.string.post10()) ?: ""
}

fun Number.citiesLingvo(): String {
    return lingvo(K.string.city1(), K.string.city2(), K.string.city10()) ?: ""
}

fun Number.newLingvo(): String {
    return lingvo(K.string.new1(), K.string.new2(), K.string.new10()) ?: ""
}

fun Number.minutesLingvo(): String {
    return lingvo(K.string.minute1(), K.string.minute2(), K.string.minute10()) ?: ""
}

@JvmName("minutesLingvoOf") fun minutesLingvo(number: Number) = number.minutesLingvo()

fun Number.minutesShortLingvo(): String {
    return lingvo(K.string.min1(), K.string.min2(), K.string.min10()) ?: ""
}

fun Number.hoursLingvo(): String {
    return lingvo(K.string.hour1(), K.string.hour2(), K.string.hour10()) ?: ""
}

@JvmName("hoursLingvoOf") fun hoursLingvo(number: Number) = number.hoursLingvo()

fun Number.repliesLingvo(): String {
    return lingvo(K.string.reply1(), K.string.reply2(), K.string.reply10()) ?: ""
}

fun Number.followersLingvo(): String {
    return lingvo(K.string.follower1(), K.string.follower2(), K.string.follower10()) ?: ""
}

fun Number.followingLingvo(): String {
    return lingvo(K.string.following1(), K.string.following2(), K.string.following10()) ?: ""
}

fun Number.commentsLingvo(): String {
    return lingvo(K.string.comment1(), K.string.comment2(), K.string.comment10()) ?: ""
}

fun Number.resultsLingvo(): String {
    return lingvo(K.string.result1(), K.string.result2(), K.string.result10()) ?: ""
}

fun Number.daysLingvo(): String {
    return lingvo(K.string.day1(), K.string.day2(), K.string.day10()) ?: ""
}

@JvmName("daysLingvoOf") fun daysLingvo(number: Number) = number.daysLingvo()

fun Number.totalPostsLingvo(): String {
    return lingvo(K.string.totalPosts1(), K.string.totalPosts2(), K.string.totalPosts10()) ?: ""
}

// Picks the plural word form from the last digits of the number.
private fun Number.lingvo(one: String, few: String, many: String): String? {
    // Anything above 1000 takes the many form. Otherwise, last two digits of 11 to 14 also take
    // many, so 112 gives many. Next, a last digit of 1 takes one (21 gives one), 2 to 4 take few
    // (23 gives few), and 5 to 9 or 0 take many (25 gives many). A negative number leaves a
    // negative remainder such as -1, which matches no array, so null is returned. A fraction such
    // as 1.5 is truncated to 1 and takes one.
    return if (this.toLong() > 1000) {
        return many
    } else if (11 <= (this.toLong() % 100) && (this.toLong() % 100) <= 14) {
        return many
    } else if (this.toLong() % 10L in arrayOf(1L)) {
        return one
    } else if (this.toLong() % 10L in arrayOf(2L, 3L, 4L)) {
        return few
    } else if (this.toLong() % 10L in arrayOf(5L, 6L, 7L, 8L, 9L, 0L)) {
        return many
    } else {
        null
    }
}
