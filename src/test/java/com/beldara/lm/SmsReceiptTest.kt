/*
 * Tests incoming SMS handling. It builds raw 3GPP PDUs and broadcasts them as SMS_RECEIVED, then
 * checks the stored rows. A request loses its prefix, a two-part donation is parsed into amount
 * and sender, and excluded or empty messages are ignored with a reason. Prefix settings decide
 * what counts as a request, and only requests and donations notify.
 */
package com.beldara.lm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Telephony
import com.beldara.lm.queue.SongRequest
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SmsReceiptTest : AppHarness() {
    /** A 3GPP SMS-DELIVER PDU without SMSC: national sender, UCS-2 body, sent at time (UTC). */
    private fun pdu(from: String, body: String, time: Long) = ByteArrayOutputStream().apply {
        // The leading 0 says no SMSC address follows. The 4 is the SMS-DELIVER first octet, then
        // come the sender's digit count and 0x81, the national type of address.
        write(byteArrayOf(0, 4, from.length.toByte(), 0x81.toByte()))
        // Digits are padded with F to an even count, and each pair is written low nibble first.
        // For example, 01012345678 becomes 01 01 23 45 67 8F, written as 0x10 0x10 0x32 0x54 0x76
        // 0xF8.
        from.padEnd(from.length + from.length % 2, 'F').chunked(2).forEach { write("${it[1]}${it[0]}".toInt(16)) }
        // Protocol identifier 0, then data coding scheme 8, which is UCS-2.
        write(byteArrayOf(0, 8))
        val c = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply { timeInMillis = time }
        // Seven swapped BCD octets: year, month, day, hour, minute, second and a zero zone offset.
        // A minute of 37 gives (7 shl 4) or 3 = 0x73.
        listOf(c[Calendar.YEAR] % 100, c[Calendar.MONTH] + 1, c[Calendar.DAY_OF_MONTH], c[Calendar.HOUR_OF_DAY],
            c[Calendar.MINUTE], c[Calendar.SECOND], 0).forEach { write((it % 10) shl 4 or (it / 10)) }
        // For UCS-2 the length byte counts octets, two per character, so a body of "ab" gives 4.
        val text = body.toByteArray(Charsets.UTF_16BE)
        write(text.size)
        write(text)
    }.toByteArray()

    /** Broadcasts SMS_RECEIVED with one PDU per part, as the phone does; returns the SMS's time. */
    private fun receive(from: String, vararg parts: String): Long {
        // The PDU holds whole seconds only, so the time is cut to seconds to equal the stored
        // smsTimestamp.
        val time = System.currentTimeMillis() / 1000 * 1000
        val pdus: Array<Any> = parts.map { pdu(from, it, time) }.toTypedArray()
        app.sendBroadcast(
            Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp")
        )
        shadowOf(Looper.getMainLooper()).idle()
        return time
    }

    private fun rows(flow: Flow<List<SongRequest>>, count: Int) =
        runBlocking { withTimeout(10_000) { flow.first { it.size == count } } }

    private fun notificationTitles() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }

    @Test fun receivedSmsAreSavedAndOnlyRequestsAndDonationsNotify() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val repo = app.queueRepository
        val time = receive("01012345678", "신청 가을에는 편지를")
        val song = rows(repo.requests, 1).single()
        assertEquals(listOf("가을에는 편지를", "01012345678", time), listOf(song.rawText, song.phoneNumber, song.smsTimestamp))

        // The parts arrive as separate PDUs. They must be joined before the amount 12,000 and the
        // sender are parsed.
        val donationTime = receive("01099998888", "[입금] 홍길동 ", "12,000원")
        val donation = rows(repo.donations, 1).single()
        assertEquals(listOf(12_000L, "홍길동", donationTime), listOf(donation.donationAmount, donation.senderName, donation.smsTimestamp))

        app.secureStore.smsExcludedNumbers = setOf("01055556666")
        receive("01055556666", "신청 좋은 날")
        rows(repo.ignored, 2)
        val emptyTime = receive("01011112222", "")
        // The ignored list also holds the donation row, so only IGNORED rows are kept here.
        val ignored = rows(repo.ignored, 3).filter { it.category == SongRequest.Category.IGNORED }
        assertEquals(setOf("EXCLUDED_NUMBER", "EMPTY"), ignored.map { it.ignoredReason }.toSet())
        assertEquals(emptyTime, ignored.single { it.ignoredReason == "EMPTY" }.smsTimestamp)
        // Only the song and the donation posted; the excluded and empty messages added no
        // notification.
        compose.waitUntil(10_000) { notificationTitles().size >= 2 }
        assertEquals(listOf("새 신청곡", "새 후원"), notificationTitles().map { it.orEmpty() }.sorted())

        app.secureStore.smsRequirePrefix = true
        receive("01033334444", "좋은 날")
        assertEquals("PREFIX_REQUIRED", rows(repo.ignored, 4).single { it.rawText == "좋은 날" }.ignoredReason)
        app.secureStore.smsPrefix = "!"
        receive("01033334444", "!좋은 날")
        assertEquals(setOf("가을에는 편지를", "좋은 날"), rows(repo.requests, 2).map { it.rawText }.toSet())
    }
}
