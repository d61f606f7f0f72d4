/*
 * Defines manual Room migrations for two schema steps: 17 to 18 creates the payment manifest
 * table, and 18 to 19 adds a server scope column to the cancellation receipt table.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val PAYMENT_MANIFEST_MIGRATION: Migration =
    object : Migration(17, 18) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // Column types, nullability and primary key order match the shape that
            // onValidateSchema expects, so upgraded databases pass validation.
            db.execSQL(
                "CREATE TABLE IF NOT EXISTS payment_manifest_cache (" +
                    "server_scope TEXT NOT NULL, " +
                    "account_id TEXT NOT NULL, " +
                    "store_id TEXT NOT NULL, " +
                    "version INTEGER NOT NULL, " +
                    "payload TEXT NOT NULL, PRIMARY KEY(server_scope,account_id,store_id))",
            )
        }
    }

val CANCELLATION_ENVIRONMENT_MIGRATION: Migration =
    object : Migration(18, 19) {
        override fun migrate(db: SupportSQLiteDatabase) {
            // SQLite requires a default when adding a NOT NULL column, and every existing row
            // receives that default value.
            db.execSQL("ALTER TABLE account_cancellation_cache ADD COLUMN server_scope TEXT NOT NULL DEFAULT ''")
        }
    }
