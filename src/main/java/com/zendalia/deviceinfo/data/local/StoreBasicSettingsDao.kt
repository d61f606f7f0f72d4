/*
 * Declares suspending per-store storage for basic settings, keyed by storeId, plus clearing
 * everything.
 */
package com.zendalia.deviceinfo.data.local

interface StoreBasicSettingsDao {
    suspend fun replace(entity: StoreBasicSettingsEntity)

    suspend fun load(storeId: String): StoreBasicSettingsEntity?

    suspend fun delete(storeId: String)

    suspend fun clear()
}
