/*
 * Room access to account_cancellation_cache: save inserts or overwrites a row, and list returns
 * every row, newest created_at first.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert

@Dao
interface OnlineCancellationReceiptDao {
    @Upsert
    suspend fun save(value: AccountCancellationEntity)

    @Query("SELECT * FROM account_cancellation_cache ORDER BY created_at DESC")
    suspend fun list(): List<AccountCancellationEntity>
}
