/*
 * Tests the queue screen. It seeds a song request, a donation and an ignored row, then works
 * through the three tabs. On the song tab the card can dial the caller, open the app's settings,
 * be marked done, be deleted and be followed by a sample request. On the donation tab, mark-read
 * clears the donation, yet its text still shows on the ignored tab.
 */
package com.beldara.lm

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.beldara.lm.queue.SongRequest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class QueueScreenTest : AppHarness() {
    /** Clicks a button of a card, scrolling its row of actions first. */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test fun queueShowsEachTabAndActsOnRows() {
        val time = System.currentTimeMillis()
        runBlocking {
            val repo = app.queueRepository
            // Rows are stored before launch, so the first render already lists them. Only this row
            // has the default SONG category.
            repo.add(SongRequest(rawText = "봄날", phoneNumber = "01012345678", requestedAt = time, smsTimestamp = time))
            repo.add(SongRequest(rawText = "[입금] 홍길동 12,000원", phoneNumber = null, smsTimestamp = time,
                category = SongRequest.Category.DONATION, donationAmount = 12_000, senderName = "홍길동"))
            repo.add(SongRequest(rawText = "광고", phoneNumber = null, smsTimestamp = time,
                category = SongRequest.Category.IGNORED, ignoredReason = "SPAM"))
        }
        launch()
        signIn()
        // The song tab's label carries its row count, here (1) from the single SONG row.
        waitForText("${text(R.string.queue_tab_song)} (1)")
        // The card shows the time as MM-dd HH:mm in the default time zone, then the number with
        // dashes: 01012345678 shows as 010-1234-5678.
        val shown = SimpleDateFormat("MM-dd HH:mm", Locale.KOREA).format(Date(time))
        compose.onNodeWithText("$shown · 010-1234-5678").assertExists()

        // Called only to empty the record of started activities, so the single() on the settings
        // intent below sees just the intent from that click.
        startedActivities()
        tap(text(R.string.card_call))
        val dial = startedActivities().single { it.action == Intent.ACTION_DIAL }
        assertEquals("tel:01012345678", dial.dataString)
        click(text(R.string.queue_open_settings))
        val settings = startedActivities().single()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:com.beldara.lm", settings.action to settings.dataString)

        tap(text(R.string.status_done))
        // Marking the row done disables its done button, so the wait ends once that state is
        // rendered.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasText(text(R.string.status_done)) and isNotEnabled()).fetchSemanticsNodes().isNotEmpty()
        }
        tap(text(R.string.card_delete))
        waitGone("봄날")
        click(text(R.string.queue_sample))
        waitForText("신청 가을에는 편지를")

        click(text(R.string.queue_tab_donation))
        waitForText(text(R.string.card_donation, "홍길동", 12_000L))
        click(text(R.string.queue_mark_read))
        waitGone("[입금] 홍길동 12,000원")

        click(text(R.string.queue_tab_ignored))
        waitForText(text(R.string.card_ignored, "SPAM"))
        compose.onNodeWithText("[입금] 홍길동 12,000원").assertExists()
    }
}
