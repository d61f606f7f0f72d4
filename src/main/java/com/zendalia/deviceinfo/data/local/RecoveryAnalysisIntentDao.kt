/*
 * Room DAO keeping at most one recovery analysis intent per scope; remove deletes only when both
 * scope and payload match the stored row.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface RecoveryAnalysisIntentDao {
    @Query("SELECT * FROM recovery_analysis_intent WHERE scope = :scope LIMIT 1")
    suspend fun load(scope: String): RecoveryAnalysisIntent?

    @Query("DELETE FROM recovery_analysis_intent WHERE scope = :scope AND payload = :payload")
    suspend fun remove(scope: String, payload: String)

    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun put(value: RecoveryAnalysisIntent)

    @Transaction
    suspend fun save(value: RecoveryAnalysisIntent) {
        val current = load(value.scope)
        // A different intent already stored for this scope must be resolved first.
        if (current != null && current != value) {
            error("请先核实上一笔分析结果")
        }
        if (current == value) return
        put(value)
    }
}
