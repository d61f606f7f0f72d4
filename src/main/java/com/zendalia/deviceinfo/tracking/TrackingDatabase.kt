/*
 * Room database over the five tracking tables at schema version 3, reached through one DAO. The
 * companion migrations each add one table: motion from 1 to 2, outbox from 2 to 3. Upgrading a
 * version 1 store therefore needs both migrations, in that order.
 */
package com.zendalia.deviceinfo.tracking

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        TrackingSessionRow::class,
        TrackingSampleRow::class,
        TrackingRecordRow::class,
        TrackingOutboxRow::class,
        TrackingMotionRow::class,
    ],
    version = 3,
    exportSchema = false,
)
abstract class TrackingDatabase : RoomDatabase() {
    abstract fun tracking(): TrackingDao

    companion object {
        val OUTBOX_MIGRATION = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS tracking_outbox(scope TEXT NOT NULL PRIMARY KEY,payload TEXT NOT NULL)")
            }
        }
        val MOTION_MIGRATION = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These columns must match Room's schema for TrackingMotionRow, or Room's check
                // after migrating fails.
                db.execSQL("CREATE TABLE IF NOT EXISTS tracking_motion(id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,scope TEXT NOT NULL,captured INTEGER NOT NULL,payload TEXT NOT NULL,acknowledged INTEGER NOT NULL)")
                db.execSQL("CREATE INDEX IF NOT EXISTS index_tracking_motion_scope_captured ON tracking_motion(scope,captured)")
            }
        }
    }
}
