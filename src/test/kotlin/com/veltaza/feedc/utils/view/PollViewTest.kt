/*
 * Robolectric tests of PollView.generatePollSubtitle. A poll whose answers have 3 and 5 votes
 * gives "8 votes", followed by the time left until endDate, which poll() sets relative to now.
 */
package com.veltaza.feedc.utils.view

import com.veltaza.feedc.models.Poll
import com.veltaza.feedc.models.PollItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// The poll subtitle of feed items and the poll widget: votes, then the time left.
@RunWith(RobolectricTestRunner::class)
class PollViewTest {

    private fun poll(endInMs: Long) = Poll().apply {
        pollAnswers = mutableListOf(PollItem().apply { votesCount = 3 }, PollItem().apply { votesCount = 5 })
        // Z writes the zone as a numeric offset such as +0100, so the string carries its own zone.
        endDate = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(Date(System.currentTimeMillis() + endInMs))
    }

    @Test
    fun theSubtitleCountsTheVotesAndTheTimeLeft() {
        // The poll ends 25 h 30 s from now: one full day and one full hour, with 30 s to spare
        // while the test runs. Passing true drops the hour.
        val dayAndHour = poll((25 * 3600 + 30) * 1000L)
        assertEquals("8 votes · 1 day", PollView.generatePollSubtitle(dayAndHour, true))
        assertEquals("8 votes · 1 day · 1 hour", PollView.generatePollSubtitle(dayAndHour))
    }

    @Test
    fun anEndedPollSaysSo() {
        assertEquals("8 votes · Poll ended", PollView.generatePollSubtitle(poll(-60 * 1000L), true))
    }
}
