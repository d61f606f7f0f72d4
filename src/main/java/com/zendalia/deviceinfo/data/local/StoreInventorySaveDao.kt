/*
 * Declares per-store storage for inventory saves: a Flow that observes one store's entry, plus
 * suspending replace, load, delete and clear.
 */
package com.zendalia.deviceinfo.data.local

import kotlinx.coroutines.flow.Flow

interface StoreInventorySaveDao {
    fun observe(storeId: String): Flow<StoreInventorySaveEntity?>
    suspend fun replace(entity: StoreInventorySaveEntity)
    suspend fun load(storeId: String): StoreInventorySaveEntity?
    suspend fun delete(storeId: String)
    suspend fun clear()
}
