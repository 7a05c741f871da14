package com.beldara.lm.queue

import java.util.UUID

/**
 * One row in the karaoke queue.
 *
 * @param category distinguishes actual song requests from other SMS traffic
 *   that is still recorded. Only [SONG] entries count as requests; [DONATION]
 *   and [IGNORED] are kept alongside them.
 */
data class SongRequest(
    val clientUuid: String = UUID.randomUUID().toString(),
    val rawText: String,
    val phoneNumber: String?,
    val sourceChannel: String = "sms",
    /** Wall-clock time when *we* received the SMS. */
    val requestedAt: Long = System.currentTimeMillis(),
    /** Original SMS sent time (0 = unknown). */
    val smsTimestamp: Long = 0L,
    val status: Status = Status.PENDING,
    val isRead: Boolean = false,
    val category: Category = Category.SONG,
    /** Optional human-readable reason why the row is in [Category.IGNORED]. */
    val ignoredReason: String? = null,
    /** Donation amount; 0 by default. */
    val donationAmount: Long = 0L,
    /** Best-effort sender name/handle for non-SONG SMS. */
    val senderName: String? = null,
) {
    /**
     * New rows start PENDING. copy() keeps clientUuid and requestedAt because their defaults run
     * only on first construction, so a status change never issues a new id. IGNORED is what
     * cleanup gives pending songs beyond its limit.
     */
    enum class Status { PENDING, CONFIRMED, DONE, REMOVED, IGNORED }

    /**
     * The default is SONG, so a row built without a category counts through isRequest as a
     * playable request.
     */
    enum class Category { SONG, DONATION, IGNORED }

    /** Whether this entry is a playable request. */
    val isRequest: Boolean get() = category == Category.SONG
}
