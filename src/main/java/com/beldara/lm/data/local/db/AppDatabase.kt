/*
 * Defines the Room database for the song_request table and builds it with the single migration
 * from schema 1 to 2.
 */
package com.beldara.lm.data.local.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [SongRequestEntity::class],
    version = 2,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun songRequestDao(): SongRequestDao

    companion object {
        private const val DB_NAME = "lm_app.db"

        /**
         * The application context keeps an Activity from being held; opening an older file without
         * a registered migration path fails.
         */
        fun build(context: Context): AppDatabase =
            Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                .addMigrations(MIGRATION_1_2)
                .build()

        /** v1 → v2: category / donationAmount / senderName 컬럼 추가 */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            // NOT NULL columns need a DEFAULT so existing rows stay valid; the UPDATE must follow
            // the ADD COLUMNs because it sets the new category column.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE song_request ADD COLUMN category TEXT NOT NULL DEFAULT 'SONG'")
                db.execSQL("ALTER TABLE song_request ADD COLUMN donationAmount INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE song_request ADD COLUMN senderName TEXT")
                // ignoredReason 이 있는 기존 행은 IGNORED 카테고리로
                db.execSQL(
                    "UPDATE song_request SET category = CASE WHEN ignoredReason IS NOT NULL THEN 'IGNORED' ELSE 'SONG' END"
                )
            }
        }
    }
}
