/*
 * Converts field by field between the stored row and the domain SongRequest, turning enums into
 * their names and back.
 */
package com.beldara.lm.data.local.db

import com.beldara.lm.queue.SongRequest

/**
 * An unknown status name makes valueOf throw, while an unknown category quietly becomes SONG.
 */
fun SongRequestEntity.toDomain(): SongRequest = SongRequest(
    clientUuid = clientUuid,
    rawText = rawText,
    phoneNumber = phoneNumber,
    sourceChannel = sourceChannel,
    requestedAt = requestedAt,
    smsTimestamp = smsTimestamp,
    status = SongRequest.Status.valueOf(status),
    isRead = isRead,
    category = runCatching { SongRequest.Category.valueOf(category) }
        .getOrDefault(SongRequest.Category.SONG),
    ignoredReason = ignoredReason,
    donationAmount = donationAmount,
    senderName = senderName,
)

fun SongRequest.toEntity(): SongRequestEntity = SongRequestEntity(
    clientUuid = clientUuid,
    rawText = rawText,
    phoneNumber = phoneNumber,
    sourceChannel = sourceChannel,
    requestedAt = requestedAt,
    smsTimestamp = smsTimestamp,
    status = status.name,
    isRead = isRead,
    category = category.name,
    ignoredReason = ignoredReason,
    donationAmount = donationAmount,
    senderName = senderName,
)
