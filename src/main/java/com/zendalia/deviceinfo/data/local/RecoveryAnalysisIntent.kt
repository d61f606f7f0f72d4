/*
 * Room row storing one recovery analysis payload per scope, with the scope as primary key, and the
 * migration from 19 to 20 that creates its table keyed by scope; IF NOT EXISTS leaves an existing
 * table untouched.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Entity(tableName = "recovery_analysis_intent")
data class RecoveryAnalysisIntent(
    @PrimaryKey @ColumnInfo(name = "scope") val scope: String,
    @ColumnInfo(name = "payload") val payload: String,
)

val RECOVERY_ANALYSIS_MIGRATION = object : Migration(19, 20) {
        override fun migrate(db: SupportSQLiteDatabase) {
            db.execSQL("CREATE TABLE IF NOT EXISTS recovery_analysis_intent (scope TEXT NOT NULL PRIMARY KEY, payload TEXT NOT NULL)")
        }
    }
