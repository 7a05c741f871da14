/*
 * Reads and changes song_request rows grouped by category: SONG for requests, IGNORED and DONATION
 * for the ignored list, DONATION, BALLOON and TEDDY for unread donations. Flow queries re-emit
 * when Room sees the table change.
 */
package com.beldara.lm.data.local.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface SongRequestDao {
    /**
     * A clientUuid already present leaves the old row untouched and returns -1 instead of a row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertIgnoreDuplicate(entity: SongRequestEntity): Long

    @Query("SELECT * FROM song_request WHERE category = 'SONG' ORDER BY smsTimestamp DESC")
    fun observeRequests(): Flow<List<SongRequestEntity>>

    // 무시된 신청 = IGNORED + 후원금입금(DONATION, 신청곡 아님) 을 한 곳에 (최신순)
    @Query("SELECT * FROM song_request WHERE category IN ('IGNORED','DONATION') ORDER BY smsTimestamp DESC")
    fun observeIgnored(): Flow<List<SongRequestEntity>>

    @Query("SELECT COUNT(*) FROM song_request WHERE category = 'SONG' AND isRead = 0")
    fun observeUnreadCount(): Flow<Int>

    // 읽지 않은 후원 — 카테고리별, 금액 내림차순
    @Query("""
        SELECT * FROM song_request WHERE category IN ('DONATION','BALLOON','TEDDY') AND isRead = 0
        ORDER BY CASE category WHEN 'DONATION' THEN 0 WHEN 'BALLOON' THEN 1 ELSE 2 END,
                 donationAmount DESC, smsTimestamp DESC
    """)
    /**
     * The category order is DONATION, then BALLOON, then TEDDY; equal amounts are shown newest
     * first.
     */
    fun observeDonations(): Flow<List<SongRequestEntity>>

    /**
     * Only donation categories are marked read, so SONG unread counts stay the same.
     */
    @Query("UPDATE song_request SET isRead = 1 WHERE category IN ('DONATION','BALLOON','TEDDY')")
    suspend fun markAllRead()

    @Query("UPDATE song_request SET status = :status WHERE clientUuid = :uuid")
    suspend fun updateStatus(uuid: String, status: String)

    /**
     * Deletes by age alone, whatever the category or status, and returns the count removed.
     */
    @Query("DELETE FROM song_request WHERE smsTimestamp < :cutoff")
    suspend fun purgeOld(cutoff: Long): Int

    /** 미처리(PENDING) 신청곡 중 최신 keep 개만 남기고 나머지는 IGNORED 로 내림. */
    @Query("""
        UPDATE song_request SET status = 'IGNORED'
        WHERE status = 'PENDING' AND category = 'SONG'
          AND clientUuid IN (
            SELECT clientUuid FROM song_request
            WHERE status = 'PENDING' AND category = 'SONG'
            ORDER BY smsTimestamp DESC
            LIMIT -1 OFFSET :keep
          )
    """)
    /**
     * LIMIT -1 OFFSET :keep picks every row after the newest keep, so with 5 pending and keep 3
     * the 2 oldest become IGNORED and 2 is returned; category stays SONG.
     */
    suspend fun trimPendingOverLimit(keep: Int): Int

    @Query("DELETE FROM song_request WHERE clientUuid = :uuid")
    suspend fun delete(uuid: String)
}
