/*
 * Suspending storage for price records keyed by store id: load one or all, replace, delete, or
 * clear.
 */
package com.zendalia.deviceinfo.data.local

interface StoreTodayPriceDao {
    suspend fun loadAll(): List<StoreTodayPriceEntity>

    suspend fun load(storeId: String): StoreTodayPriceEntity?

    suspend fun replace(entity: StoreTodayPriceEntity)

    suspend fun delete(storeId: String)

    suspend fun clear()
}
