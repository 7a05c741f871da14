package com.beldara.lm.queue

import com.beldara.lm.data.local.db.SongRequestDao
import com.beldara.lm.data.local.db.SongRequestEntity
import com.beldara.lm.data.local.db.toDomain
import com.beldara.lm.data.local.db.toEntity
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class QueueRepository(private val dao: SongRequestDao) {
    val requests: Flow<List<SongRequest>> = dao.observeRequests().map(::toDomainList)
    val donations: Flow<List<SongRequest>> = dao.observeDonations().map(::toDomainList)
    val ignored: Flow<List<SongRequest>> = dao.observeIgnored().map(::toDomainList)
    val unreadCount: Flow<Int> = dao.observeUnreadCount()

    /** False when a row with the same clientUuid is already stored. */
    suspend fun add(item: SongRequest): Boolean = dao.insertIgnoreDuplicate(item.toEntity()) != -1L

    /** Deletes rows older than maxAgeMs, then demotes pending songs beyond the newest keep. */
    suspend fun cleanup(maxAgeMs: Long, keep: Int) {
        dao.purgeOld(System.currentTimeMillis() - maxAgeMs)
        dao.trimPendingOverLimit(keep)
    }

    suspend fun markAllRead() = dao.markAllRead()

    suspend fun updateStatus(uuid: String, status: SongRequest.Status) =
        dao.updateStatus(uuid, status.name)

    suspend fun delete(uuid: String) = dao.delete(uuid)

    private fun toDomainList(rows: List<SongRequestEntity>) = rows.map { it.toDomain() }
}
