/*
 * Room DAO indexing cached customer image files; each row is identified by account, store,
 * customer, slot, fileKey and variant, and carries a state, byteSize and lastAccessAt. readyBytes
 * and oldestReady support size-based eviction in least-recently-used order, and delete removes the
 * evicted row. touch refreshes lastAccessAt so recently read files survive eviction longer.
 * loadReady counts a row as a hit only once its state is READY, and loadObsoleteVersions finds
 * superseded versions in the same slot.
 */
package com.zendalia.deviceinfo.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface CustomerImageFileCacheDao {
    @Query("SELECT * FROM customer_image_file_cache WHERE accountId = :accountId AND storeId = :storeId AND customerId = :customerId")
    suspend fun loadCustomerFiles(accountId: String, storeId: String, customerId: String): List<CustomerImageFileCacheEntity>

    /**
     * Excludes the given fileKey: writing key "b" in slot 2 returns rows in any state for
     * other keys in slot 2, across all variants.
     */
    @Query("SELECT * FROM customer_image_file_cache WHERE accountId = :accountId AND storeId = :storeId AND customerId = :customerId AND slot = :slot AND fileKey <> :fileKey")
    suspend fun loadObsoleteVersions(accountId: String, storeId: String, customerId: String, slot: Int, fileKey: String): List<CustomerImageFileCacheEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(entity: CustomerImageFileCacheEntity)

    /**
     * COALESCE turns the NULL sum of no rows into 0; PENDING rows aren't counted.
     */
    @Query("SELECT COALESCE(SUM(byteSize), 0) FROM customer_image_file_cache WHERE state = 'READY'")
    suspend fun readyBytes(): Long

    /**
     * Returns fewer than limit rows when fewer are READY.
     */
    @Query("SELECT * FROM customer_image_file_cache WHERE state = 'READY' ORDER BY lastAccessAt ASC LIMIT :limit")
    suspend fun oldestReady(limit: Int): List<CustomerImageFileCacheEntity>

    @Query("DELETE FROM customer_image_file_cache WHERE accountId = :accountId AND storeId = :storeId AND customerId = :customerId AND slot = :slot AND fileKey = :fileKey AND variant = :variant")
    suspend fun delete(accountId: String, storeId: String, customerId: String, slot: Int, fileKey: String, variant: String)

    @Query(
        "UPDATE customer_image_file_cache SET lastAccessAt = :now " +
            "WHERE accountId = :accountId AND storeId = :storeId AND customerId = :customerId " +
            "AND slot = :slot AND fileKey = :fileKey AND variant = :variant",
    )
    suspend fun touch(
        accountId: String,
        storeId: String,
        customerId: String,
        slot: Int,
        fileKey: String,
        variant: String,
        now: Long,
    )

    @Query(
        "SELECT * FROM customer_image_file_cache " +
            "WHERE accountId = :accountId AND storeId = :storeId AND customerId = :customerId " +
            "AND slot = :slot AND fileKey = :fileKey AND variant = :variant AND state = 'READY'",
    )
    suspend fun loadReady(
        accountId: String,
        storeId: String,
        customerId: String,
        slot: Int,
        fileKey: String,
        variant: String,
    ): CustomerImageFileCacheEntity?
}
