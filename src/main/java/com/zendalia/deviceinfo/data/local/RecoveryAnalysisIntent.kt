/*
 * Room row storing one recovery analysis payload per scope, with the scope as primary key.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "recovery_analysis_intent")
data class RecoveryAnalysisIntent(
    @PrimaryKey @ColumnInfo(name = "scope") val scope: String,
    @ColumnInfo(name = "payload") val payload: String,
)
