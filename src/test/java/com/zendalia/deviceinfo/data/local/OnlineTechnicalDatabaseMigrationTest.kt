/*
 * Checks that the cache database schema evolves without losing data. The first test writes a
 * SQLite file by hand at user_version 17 with two seeded rows, then has Room open that same file
 * with three registered migrations and reads the rows back through the DAOs. It also uses the
 * recovery-analysis table, which the version-17 DDL lacks. The second test builds an in-memory
 * database from the current schema, with no migrations, and checks that saving one
 * recovery-analysis intent twice leaves it stored.
 */
package com.zendalia.deviceinfo.data.local

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import org.robolectric.RuntimeEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A cache database left at schema 17 opens through the migrations AppContainer registers and keeps its rows. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OnlineTechnicalDatabaseMigrationTest {
    @Test
    fun version17DatabaseOpensThroughRegisteredMigrations() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // The databases directory may not exist yet, so it is created first; use closes the raw
        // handle before Room opens the file.
        SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("egg_manager_cache.db").apply { parentFile?.mkdirs() }, null).use { db ->
            db.execSQL("CREATE TABLE `online_request_recovery` (`request_id` TEXT NOT NULL, `account_id` TEXT NOT NULL, `store_id` TEXT NOT NULL, `server_scope` TEXT NOT NULL, `operation` TEXT NOT NULL, `target_key` TEXT NOT NULL, `request_hash` TEXT NOT NULL, `created_at` INTEGER NOT NULL, PRIMARY KEY(`request_id`))")
            db.execSQL("CREATE INDEX `index_online_request_recovery_account_id_store_id` ON `online_request_recovery` (`account_id`, `store_id`)")
            db.execSQL("CREATE TABLE `customer_image_file_cache` (`account_id` TEXT NOT NULL, `store_id` TEXT NOT NULL, `customer_id` TEXT NOT NULL, `slot` INTEGER NOT NULL, `file_key` TEXT NOT NULL, `variant` TEXT NOT NULL, `source_url` TEXT NOT NULL, `relative_path` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `expected_byte_size` INTEGER NOT NULL, `object_hash` TEXT NOT NULL, `integrity_algorithm` TEXT NOT NULL, `state` TEXT NOT NULL, `byte_size` INTEGER NOT NULL, `last_accessed_at_epoch_ms` INTEGER NOT NULL, `created_at_epoch_ms` INTEGER NOT NULL, `updated_at_epoch_ms` INTEGER NOT NULL, PRIMARY KEY(`account_id`, `store_id`, `customer_id`, `slot`, `file_key`, `variant`))")
            db.execSQL("CREATE INDEX `index_customer_image_file_cache_account_id_store_id_state_last_accessed_at_epoch_ms` ON `customer_image_file_cache` (`account_id`, `store_id`, `state`, `last_accessed_at_epoch_ms`)")
            db.execSQL("CREATE UNIQUE INDEX `index_customer_image_file_cache_relative_path` ON `customer_image_file_cache` (`relative_path`)")
            db.execSQL("CREATE TABLE `account_cancellation_cache` (`request_key` TEXT NOT NULL, `account_id` TEXT NOT NULL, `state` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `submitted_at` TEXT NOT NULL, `removable_at` TEXT NOT NULL, PRIMARY KEY(`request_key`))")
            // Six values go in here, but the entity read back at the assertion has seven, so the
            // migrations must add a column that old rows read as an empty string.
            db.execSQL("INSERT INTO account_cancellation_cache VALUES ('k1', 'u1', 'REQUESTED', 5, '', '')")
            db.execSQL("INSERT INTO online_request_recovery VALUES ('r1', 'u1', 's1', 'scope', 'POST /api/v1/store/x', 't', 'h', 7)")
            // Setting user_version to 17 is what tells Room which migrations to run, starting from
            // 17.
            db.version = 17
        }

        // The same file name as above, so Room opens the existing file rather than a new one.
        val database = Room.databaseBuilder(context, OnlineTechnicalDatabase::class.java, "egg_manager_cache.db")
            .addMigrations(PAYMENT_MANIFEST_MIGRATION, CANCELLATION_ENVIRONMENT_MIGRATION, RECOVERY_ANALYSIS_MIGRATION)
            .build()
        try {
            // The first DAO call opens the database, so the migrations run here.
            assertEquals(listOf(AccountCancellationEntity("k1", "u1", "REQUESTED", 5, "", "", "")), database.cancellationReceipts().list())
            assertEquals("POST /api/v1/store/x", database.requests().find("r1")?.operation)
            // The version-17 file has no table behind this DAO, so a working save and load shows
            // the migrations created it.
            database.recoveryAnalyses().save(RecoveryAnalysisIntent("u1|s1|task", "{}"))
            assertEquals(RecoveryAnalysisIntent("u1|s1|task", "{}"), database.recoveryAnalyses().load("u1|s1|task"))
        } finally {
            // Closed in finally so the file is released even when an assertion fails.
            database.close()
        }
    }

    @Test
    fun savingTheSameRecoveryAnalysisIntentAgainKeepsIt() = runBlocking {
        val database = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), OnlineTechnicalDatabase::class.java).build()
        try {
            database.recoveryAnalyses().save(RecoveryAnalysisIntent("u1|s1|task", "{}"))
            // The second save with the same key must not throw, so the DAO's save has to tolerate
            // an existing row.
            database.recoveryAnalyses().save(RecoveryAnalysisIntent("u1|s1|task", "{}"))
            assertEquals(RecoveryAnalysisIntent("u1|s1|task", "{}"), database.recoveryAnalyses().load("u1|s1|task"))
        } finally {
            database.close()
        }
    }
}
