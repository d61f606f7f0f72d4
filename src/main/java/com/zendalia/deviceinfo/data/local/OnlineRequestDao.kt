/*
 * Room access to online_request_records. pending lists all of one account and store's records,
 * oldest created_at first, and find returns the record with a given id or null.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface OnlineRequestDao {
    /**
     * With the default conflict strategy this aborts, so inserting an existing key throws.
     */
    @Insert
    suspend fun insert(record: OnlineRequestRecord)

    @Update
    suspend fun update(record: OnlineRequestRecord)

    @Query("SELECT * FROM online_request_records WHERE account_id = :account AND store_id = :store ORDER BY created_at ASC")
    suspend fun pending(account: String, store: String): List<OnlineRequestRecord>

    @Query("SELECT * FROM online_request_records WHERE request_id = :id LIMIT 1")
    suspend fun find(id: String): OnlineRequestRecord?

    @Query("DELETE FROM online_request_records WHERE request_id = :id")
    suspend fun delete(id: String)
}
