/*
 * Migrates the schema from 19 to 20 by creating recovery_analysis_intent keyed by scope; IF NOT
 * EXISTS leaves an existing table untouched.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val RECOVERY_ANALYSIS_MIGRATION = object : Migration(19, 20) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS recovery_analysis_intent (scope TEXT NOT NULL PRIMARY KEY, payload TEXT NOT NULL)")
        }
    }
