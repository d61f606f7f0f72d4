/*
 * Room DAO that reads and writes one cached payment manifest per server scope, account and store.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PaymentManifestDao {
    /**
     * Returns null when no row matches all three key columns. A save with the same key replaces
     * the earlier row.
     */
    @Query("SELECT * FROM payment_manifest_cache WHERE server_scope = :server AND account_id = :account AND store_id = :store")
    suspend fun find(server: String, account: String, store: String): PaymentManifestRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(record: PaymentManifestRecord)
}
