/*
 * Tests the queue repository and its Room DAO. It covers the start-up cleanup, the filter and
 * order of each list, read state, status changes and deletes, and migration of a version-1 table
 * that had no category column. Each test first waits for the cleanup launched at app start, so
 * that cleanup does not act on the rows the test adds.
 */
package com.beldara.lm

import android.app.NotificationManager
import android.database.sqlite.SQLiteDatabase
import com.beldara.lm.data.local.db.AppDatabase
import com.beldara.lm.queue.SongRequest
import com.beldara.lm.queue.SongRequest.Category
import com.beldara.lm.queue.SongRequest.Status
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test

class StoreTest : AppHarness() {
    private val repo get() = app.queueRepository
    private val dao get() = app.database.songRequestDao()

    /** Waits for the cleanup that App.onCreate launched when Robolectric started the app. */
    private suspend fun awaitStartCleanup() = app.appScope.coroutineContext[Job]!!.children.forEach { it.join() }

    /**
     * Uses id as both clientUuid and text. Returns repo.add's result, which is false for a
     * clientUuid already stored.
     */
    private suspend fun add(id: String, category: Category, ts: Long, amount: Long = 0, status: Status = Status.PENDING) =
        repo.add(SongRequest(clientUuid = id, rawText = id, phoneNumber = null, smsTimestamp = ts,
            category = category, donationAmount = amount, status = status))

    @Test fun startDeletesWeekOldRowsAndDemotesPendingSongsBeyond500() = runBlocking {
        awaitStartCleanup()
        val now = System.currentTimeMillis()
        add("old", Category.SONG, now - 8 * 86_400_000L)
        repeat(502) { add("song $it", Category.SONG, now - 1000L * (502 - it)) }
        app.onCreate()
        // Of 502 pending songs, the cleanup demotes the 502 - 500 = 2 oldest to IGNORED. The
        // 8-day-old row is deleted, leaving 502.
        val songs = withTimeout(10_000) { repo.requests.first { rows -> rows.count { it.status == Status.IGNORED } == 2 } }
        assertEquals(502, songs.size)
        // The list is newest first, so song 1 comes before the oldest, song 0.
        assertEquals(listOf("song 1", "song 0"), songs.filter { it.status == Status.IGNORED }.map { it.rawText })
        assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("requests"))
    }

    @Test fun queriesFilterAndOrderTheirRows() = runBlocking {
        awaitStartCleanup()
        add("s1", Category.SONG, 100)
        add("s2", Category.SONG, 300)
        add("s3", Category.SONG, 200)
        add("c", Category.SONG, 50, status = Status.CONFIRMED)
        add("d-small", Category.DONATION, 400, 1_000)
        add("d-big-old", Category.DONATION, 100, 5_000)
        add("d-big-new", Category.DONATION, 500, 5_000)
        add("i", Category.IGNORED, 600)
        assertFalse(add("s1", Category.IGNORED, 700))
        val ids = { rows: List<SongRequest> -> rows.map { it.clientUuid } }
        assertEquals(listOf("s2", "s3", "s1", "c"), ids(repo.requests.first()))
        // Donations sort by amount, then newest first: the two 5,000 rows order by timestamp 500
        // then 100, ahead of 1,000.
        assertEquals(listOf("d-big-new", "d-big-old", "d-small"), ids(repo.donations.first()))
        // The ignored list holds IGNORED and DONATION rows by timestamp, newest first, and no
        // songs.
        assertEquals(listOf("i", "d-big-new", "d-small", "d-big-old"), ids(repo.ignored.first()))
        repo.markAllRead()
        assertEquals(emptyList<String>(), ids(repo.donations.first()))
        // Four of the eight rows stay unread, so markAllRead does not mark every row.
        assertEquals(4, repo.unreadCount.first())

        // Only c (timestamp 50) is deleted; s1 and d-big-old, at exactly 100, remain.
        assertEquals(1, dao.purgeOld(100))
        // Pending songs are s1, s2 and s3. Keeping the newest one (s2) demotes s1 and s3, so the
        // count is 2.
        assertEquals(2, dao.trimPendingOverLimit(1))
        repo.updateStatus("s2", Status.DONE)
        repo.delete("s1")
        assertEquals(listOf("s2" to Status.DONE, "s3" to Status.IGNORED),
            repo.requests.first().map { it.clientUuid to it.status })
    }

    @Test fun version1DatabaseMigrates() = runBlocking {
        awaitStartCleanup()
        app.database.close()
        app.deleteDatabase("lm_app.db")
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("lm_app.db"), null).use { db ->
            db.execSQL("CREATE TABLE song_request (clientUuid TEXT NOT NULL, rawText TEXT NOT NULL, " +
                "phoneNumber TEXT, sourceChannel TEXT NOT NULL, requestedAt INTEGER NOT NULL, smsTimestamp INTEGER NOT NULL, " +
                "status TEXT NOT NULL, isRead INTEGER NOT NULL, ignoredReason TEXT, PRIMARY KEY(clientUuid))")
            db.execSQL("INSERT INTO song_request VALUES ('a', '봄날', NULL, 'sms', 1, 1, 'PENDING', 0, NULL)")
            db.execSQL("INSERT INTO song_request VALUES ('b', '광고', NULL, 'sms', 1, 2, 'PENDING', 0, 'SPAM')")
            db.version = 1
        }
        val migrated = AppDatabase.build(app).songRequestDao()
        // The row without an ignoredReason migrates to SONG, and the one with SPAM migrates to
        // IGNORED.
        assertEquals(listOf("a" to "SONG"), migrated.observeRequests().first().map { it.clientUuid to it.category })
        assertEquals(listOf("b" to "IGNORED"), migrated.observeIgnored().first().map { it.clientUuid to it.category })
    }
}
