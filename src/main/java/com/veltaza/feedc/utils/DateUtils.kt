/*
 * Turns timestamps into display text and compares them: day labels for feeds and event lists,
 * "ago" strings, last-seen text, media durations and poll lengths, plus parsing and producing
 * ISO-style date strings. Day, month and year checks use Calendar in the device's default time
 * zone. The relative and duration helpers work on raw millisecond differences, using the fixed
 * units set up in init. Words come from K.string and the daysLingvo/hoursLingvo/minutesLingvo
 * helpers, and patterns use the default locale. convertStringDateToUTC returns seconds, so
 * getRelativeTime(String) multiplies by 1000 before calling the millisecond overload.
 */
package com.veltaza.feedc.utils

import android.text.TextUtils
import com.veltaza.feedc.application.K
import com.veltaza.feedc.extensions.daysLingvo
import com.veltaza.feedc.extensions.hoursLingvo
import com.veltaza.feedc.extensions.minutesLingvo
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Formatter
import java.util.Locale

object DateUtils {

    /**
     * Fixed-length units, assigned once in init: a month is always 30 days and a year 12 such
     * months (360 days), not calendar lengths.
     */
    var SECOND_MILLIS: Long
        private set
    var MINUTE_MILLIS: Long
        private set
    var HOUR_MILLIS: Long
        private set
    var DAY_MILLIS: Long
        private set
    var MONTH_MILLIS: Long
        private set
    var YEAR_MILLIS: Long
        private set
    const val CENTER_DOT = "\u00b7"

    /**
     * Order matters because each unit is built from the one assigned before it; reordering would
     * read an unset value.
     */
    init {
        SECOND_MILLIS = 1000
        MINUTE_MILLIS = 60 * SECOND_MILLIS
        HOUR_MILLIS = 60 * MINUTE_MILLIS
        DAY_MILLIS = 24 * HOUR_MILLIS
        MONTH_MILLIS = 30 * DAY_MILLIS
        YEAR_MILLIS = 12 * MONTH_MILLIS
    }

    /**
     * Shifts the time forward by exactly 24 hours and asks the platform whether the result falls
     * on today's date.
     */
    fun isYesterday(yours: Long): Boolean {
        return android.text.format.DateUtils.isToday(yours + DateUtils.DAY_MILLIS)
    }

    /**
     * Mirror of isYesterday: shifts back 24 hours and tests for today.
     */
    fun isTommorow(yours: Long): Boolean {
        return android.text.format.DateUtils.isToday(yours - DateUtils.DAY_MILLIS)
    }

    fun isToday(timestamp: Long): Boolean {
        return DateUtils.isEqualDates(timestamp, System.currentTimeMillis())
    }

    /**
     * The window is 8 days, not 7. A future timestamp gives a negative difference, so it also
     * returns true.
     */
    fun isLast7Days(timestamp: Long): Boolean {
        return System.currentTimeMillis() - timestamp < 8 * DAY_MILLIS;
    }

    /**
     * A null argument counts as the epoch (0). Day, month and year are all compared in the default
     * time zone, so 23:59 and 00:01 on the next day differ.
     */
    fun isEqualDates(timestamp1: Long?, timestamp2: Long?): Boolean {
        val cal1 = Calendar.getInstance()
        cal1.setTimeInMillis(timestamp1 ?: 0L)

        val cal2 = Calendar.getInstance()
        cal2.setTimeInMillis(timestamp2 ?: 0L)

        return cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }

    fun isEqualYears(timestamp1: Long?, timestamp2: Long?): Boolean {
        val cal1 = Calendar.getInstance()
        cal1.setTimeInMillis(timestamp1 ?: 0L)

        val cal2 = Calendar.getInstance()
        cal2.setTimeInMillis(timestamp2 ?: 0L)

        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
    }


    /**
     * Checks whether the two times are at most one hour apart in either direction, not whether
     * they share a clock hour: 10:59 and 11:30 give true.
     */
    fun isEqualHour(timestamp1: Long?, timestamp2: Long?): Boolean {
        return Math.abs((timestamp1 ?: 0L) - (timestamp2 ?: 0L)) <= HOUR_MILLIS
    }

    /**
     * After the today and yesterday checks it builds e.g. "3rd of March". For Georgian ("ka") the
     * suffix and " of " are dropped, giving "3 March".
     */
    fun getFeedHeaderDate(timestamp: Long?): String {
        if (android.text.format.DateUtils.isToday(timestamp ?: 0L))
            return K.string.today()
        if (isYesterday(timestamp ?: 0L)) return K.string.yesterday()
        val dayFormat = SimpleDateFormat("d", Locale.getDefault())
        val monthFormat = SimpleDateFormat("MMMM", Locale.getDefault())
        val currentLocale = Locale.getDefault()
        if (currentLocale.language.equals("ka")) {
            return (dayFormat.format(timestamp) + " " + monthFormat.format(timestamp))
        }
        return (dayFormat.format(timestamp) +
                getDayOfMonthSuffix(timestamp ?: 0) + " of " + monthFormat.format(timestamp))

    }

    /**
     * Uses a 24-hour clock, e.g. "09:05" or "21:40".
     */
    fun getChatTimeString(timestamp: Long?): String? {
        return SimpleDateFormat("HH:mm", Locale.getDefault())
            .format(timestamp)
    }

    /**
     * English ordinal suffix for the day of month. 11 to 13 are special-cased before the
     * last-digit rule, so 12 gives "th" while 22 gives "nd".
     */
    fun getDayOfMonthSuffix(timestamp: Long): String {
        val cal = Calendar.getInstance()
        cal.timeInMillis = timestamp

        val n = cal.get(Calendar.DAY_OF_MONTH)
        if (n in 11..13) {
            return "th"
        }
        when (n % 10) {
            1 -> return "st"
            2 -> return "nd"
            3 -> return "rd"
            else -> return "th"
        }
    }

    /**
     * Today, yesterday and tomorrow take priority. Otherwise the year is printed only when it
     * differs from the current year.
     */
    fun getEventListDateString(timestamp: Long): String {
        if (DateUtils.isToday(timestamp)) {
            return K.string.today().capitalize()
        }
        if (DateUtils.isYesterday(timestamp)) {
            return K.string.yesterday().capitalize()
        }
        if (DateUtils.isTommorow(timestamp)) {
            return K.string.tomorrow().capitalize()
        }
        return if (isEqualYears(timestamp, System.currentTimeMillis())) {
            SimpleDateFormat("dd MMMM", Locale.getDefault())
                .format(Date(timestamp))
        } else {
            SimpleDateFormat("dd MMMM, yyyy", Locale.getDefault())
                .format(Date(timestamp))
        }
    }

    // Returns seconds since the epoch, or 0 when the date is empty or can't be parsed
    fun convertStringDateToUTC(date: String?): Long {
        var result: Long = 0

        if (TextUtils.isEmpty(date)) {
            return result
        }

        try {
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault())
            // Cuts fractional seconds to three digits so the SSS pattern can parse them, e.g.
            // ".123456+0000" becomes ".123+0000".
            val trimmed = date?.replace(Regex("(\\.\\d{3})\\d+"), "\$1")
            result = (format.parse(trimmed)?.time ?: 0L) / 1000

        } catch (e: Throwable) {

            // Fallback for strings with no fractional part. If this also fails, result stays 0.
            try {
                val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault())
                result = (format.parse(date)?.time ?: 0L) / 1000

            } catch (e: Throwable) {
            }
        }
        return result
    }

    fun getRelativeTime(date: String?): String? {
        // An unparseable string becomes 0, which is read as the epoch and so yields a years-ago
        // string.
        return getRelativeTime(convertStringDateToUTC(date) * 1000)
    }

    /**
     * Each branch divides the difference by its unit and truncates: 90 minutes gives "1" hour, 45
     * days gives "1" month. Anything up to 20 seconds, including future times with a negative
     * difference, gives the "now" text.
     */
    fun getRelativeTime(fromMillis: Long): String {
        val now = Calendar.getInstance()
        val other = Calendar.getInstance()
        other.setTimeInMillis(fromMillis)


        var diff = now.getTimeInMillis() - other.getTimeInMillis()
        val r: String
        if (diff <= SECOND_MILLIS * 20) {
            r = K.string.dateFormatNow()
        } else if (diff < 60 * SECOND_MILLIS) {
            r = "${diff / SECOND_MILLIS}${K.string.dateFormatSecond()} ${K.string.ago()}"
        } else if (diff < 60 * MINUTE_MILLIS) {
            r = "${diff / MINUTE_MILLIS}${K.string.dateFormatMinute()} ${K.string.ago()}"
        } else if (diff < 24 * HOUR_MILLIS) {
            r = "${diff / HOUR_MILLIS}${K.string.dateFormatHour()} ${K.string.ago()}"
        } else if (diff < 31 * DAY_MILLIS) {
            r = "${diff / DAY_MILLIS}${K.string.dateFormatDay()} ${K.string.ago()}"
        } else if (diff < 12 * MONTH_MILLIS) {
            r = "${diff / MONTH_MILLIS}${K.string.dateFormatMonth()} ${K.string.ago()}"
        }else {
            r = "${diff / YEAR_MILLIS}${K.string.dateFormatYear()} ${K.string.ago()}"
        }
        return r
    }

    /**
     * Up to 5 minutes reads as recent. Under an hour it shows whole minutes, and under 24 hours it
     * shows whole hours if still the same calendar day, else "yesterday". Anything older falls
     * back to the recent text again.
     */
    fun getLastSeenString(timestamp: Long): String {
        val now = Calendar.getInstance()
        val other = Calendar.getInstance()
        other.setTimeInMillis(timestamp)

        var diff = now.getTimeInMillis() - other.getTimeInMillis()
        var r: String?
        if (diff <= MINUTE_MILLIS * 5) {
            r = K.string.lastSeenRecently()
        } else if (diff < HOUR_MILLIS * 1) {
            r = K.string.lastSeenTimeAgo(diff.toInt() / 60000, minutesLingvo(diff / 60000))

        } else if (diff < HOUR_MILLIS * 24) {
            if (isEqualDates(now.timeInMillis, other.timeInMillis))
                r = K.string.lastSeenTimeAgo(diff.toInt() / (60 * 60000), hoursLingvo(diff / (60 * 60000)))
            else r = K.string.lastSeenYesterday()
        } else {
            r = K.string.lastSeenRecently()
        }
        return r ?: ""
    }

    /**
     * Hours appear only when non-zero: 3,725,000 ms gives "1:02:05", and 65,000 ms gives "01:05".
     */
    fun getStringDuration(timeDurationMs: Long): String{

        val formatBuilder: StringBuilder
        val formatter: Formatter

        formatBuilder = StringBuilder()
        formatter = Formatter(formatBuilder, Locale.getDefault())

        val totalSeconds = timeDurationMs / 1000

        val seconds = totalSeconds % 60
        val minutes = totalSeconds / 60 % 60
        val hours = totalSeconds / 3600

        formatBuilder.setLength(0)

        return if (hours > 0)
            formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
        else
            formatter.format("%02d:%02d", minutes, seconds).toString()

    }

    /**
     * Splits the duration into whole days, hours and minutes, skips zero parts and joins the rest
     * with a center dot. Leftover seconds are dropped, so 90,061,000 ms gives one day, one hour
     * and one minute, and anything under a minute gives an empty string.
     */
    fun getStringPollLength(timeDurationMs: Long): String {

        val sb = StringBuilder()

        val nDays = timeDurationMs / (1000 * 60 * 60 * 24)
        var nHours = timeDurationMs / (1000 * 60 * 60) - nDays * 24
        val nMinutes = timeDurationMs / (1000 * 60) - nDays * 24 * 60 - nHours * 60
        if (nDays > 0) {
            if (sb.length > 0) {
                sb.append(" $CENTER_DOT ")
            }
            sb.append(nDays.toString() + " " + daysLingvo(nDays))
        }

        if (nHours > 0) {
            if (sb.length > 0) sb.append(" $CENTER_DOT ")
            sb.append(nHours.toString() + " " + hoursLingvo(nHours))
        }

        if (nMinutes > 0) {
            if (sb.length > 0) sb.append(" $CENTER_DOT ")
            sb.append(nMinutes.toString() + " " + minutesLingvo(nMinutes))
        }

        return sb.toString()
    }

    /**
     * Returns only the largest non-zero unit, so 2 days 5 hours gives the days part alone. Under a
     * minute it returns the poll-ended text.
     */
    fun getStringShortPollLength(timeDurationMs: Long): String {

        val nDays = timeDurationMs / (1000 * 60 * 60 * 24)
        var nHours = timeDurationMs / (1000 * 60 * 60) - nDays * 24
        val nMinutes = timeDurationMs / (1000 * 60) - nDays * 24 * 60 - nHours * 60
        if (nDays > 0) {
            return nDays.toString() + " " + daysLingvo(nDays)
        }
        if (nHours > 0) {
            return nHours.toString() + " " + hoursLingvo(nHours)
        }
        if (nMinutes > 0) {
            return nMinutes.toString() + " " + minutesLingvo(nMinutes)
        }
        return K.string.pollEnded()
    }

    /**
     * Takes seconds, unlike the millisecond helpers, and formats in the default time zone.
     */
    fun UTCToFormattedDate(timestampSeconds: Long): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ", Locale.getDefault())
            .format(Date(timestampSeconds * 1000))
    }

}
