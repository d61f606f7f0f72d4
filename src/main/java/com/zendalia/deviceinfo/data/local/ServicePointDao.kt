/*
 * Reads and writes service point orders and opening-reminder records, always filtered by account
 * and store.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface ServicePointDao {
    /**
     * ABORT makes a second insert with the same request, account and store fail instead of
     * overwriting the order.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(row: ServicePointOrderEntity)
    @Update suspend fun update(row: ServicePointOrderEntity)
    /**
     * find returns at most one row; pending returns only the newest order still in CREATING,
     * IN_FLIGHT or ORDER_SUBMITTED, so pendingAll yields zero or one.
     */
    @Query("SELECT * FROM service_point_orders WHERE requestId=:request AND accountId=:account AND storeId=:store LIMIT 1")
    suspend fun find(request: String, account: String, store: String): ServicePointOrderEntity?
    @Query("SELECT * FROM service_point_orders WHERE accountId=:account AND storeId=:store AND state IN ('CREATING','IN_FLIGHT','ORDER_SUBMITTED') ORDER BY createdAt DESC LIMIT 1")
    suspend fun pending(account: String, store: String): ServicePointOrderEntity?

    suspend fun pendingAll(account: String, store: String): List<ServicePointOrderEntity> = pending(account, store)?.let(::listOf) ?: emptyList()

    suspend fun markUncertain(request: String, account: String, store: String, uncertain: Boolean) = Unit

    /**
     * IGNORE makes a duplicate account, store and key return -1 instead of a row id, showing the
     * reminder was already claimed.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun claimReminder(row: ServicePointOpeningEntity): Long
    @Query("SELECT EXISTS(SELECT 1 FROM service_point_opening_reminders WHERE accountId=:account AND storeId=:store AND businessKey=:key)")
    suspend fun pendingOpening(account: String, store: String, key: String): Boolean
    /**
     * Returns the number of rows updated: 0 when no reminder exists for that key.
     */
    @Query("UPDATE service_point_opening_reminders SET shownAt=:at WHERE accountId=:account AND storeId=:store AND businessKey=:key")
    suspend fun finishOpeningCheck(account: String, store: String, key: String, at: Long): Int
}
