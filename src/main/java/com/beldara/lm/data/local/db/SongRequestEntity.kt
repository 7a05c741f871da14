/*
 * Room row for one incoming request or donation, keyed by clientUuid; status and category hold
 * enum names as text and are matched by the DAO's literals.
 */
package com.beldara.lm.data.local.db

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "song_request")
data class SongRequestEntity(
    @PrimaryKey val clientUuid: String,
    val rawText: String,
    val phoneNumber: String?,
    val sourceChannel: String,
    val requestedAt: Long,
    val smsTimestamp: Long,
    val status: String,
    val isRead: Boolean,
    val category: String,
    val ignoredReason: String?,
    val donationAmount: Long,
    val senderName: String?,
)
