/*
 * Keeps a single session bootstrap row, which upsert replaces whole, and sets its
 * completion flags for one store.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface SessionBootstrapDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: SessionBootstrapEntity)

    /**
     * Matches only when the stored row belongs to storeId; for any other store nothing changes.
     */
    @Query("UPDATE session_bootstrap SET basicSettingsCompleted = 1 WHERE activeStoreId = :storeId")
    suspend fun markBasicSettingsCompleted(storeId: String)

    @Query("UPDATE session_bootstrap SET storeInventoryCompleted = 1 WHERE activeStoreId = :storeId")
    suspend fun markStoreInventoryCompleted(storeId: String)

    @Query("SELECT * FROM session_bootstrap LIMIT 1")
    suspend fun load(): SessionBootstrapEntity?

    @Query("DELETE FROM session_bootstrap")
    suspend fun clear()
}
