/*
 * Holds one session row and per-store price, settings and inventory rows in StateFlows, exposing
 * each through an object that implements the matching DAO interface. Only the session DAO calls
 * identityChanged: on a change of user or active store, and on clear. Each call runs before the
 * new session value is stored. Store rows are keyed by storeId, so a later replace for the same
 * store overwrites the earlier row.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.SessionBootstrapDao
import com.zendalia.deviceinfo.data.local.SessionBootstrapEntity
import com.zendalia.deviceinfo.data.local.StoreBasicSettingsDao
import com.zendalia.deviceinfo.data.local.StoreBasicSettingsEntity
import com.zendalia.deviceinfo.data.local.StoreInventorySaveDao
import com.zendalia.deviceinfo.data.local.StoreInventorySaveEntity
import com.zendalia.deviceinfo.data.local.StoreTodayPriceDao
import com.zendalia.deviceinfo.data.local.StoreTodayPriceEntity

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

internal class MemoryBusinessState(private val identityChanged: () -> Unit = {}) {
    private val session = MutableStateFlow<SessionBootstrapEntity?>(null)
    private val prices = MutableStateFlow<Map<String, StoreTodayPriceEntity>>(emptyMap())
    private val settings = MutableStateFlow<Map<String, StoreBasicSettingsEntity>>(emptyMap())
    private val inventory = MutableStateFlow<Map<String, StoreInventorySaveEntity>>(emptyMap())

    val bootstrap = object : SessionBootstrapDao {
        override suspend fun upsert(entity: SessionBootstrapEntity) {
            val old = session.value
            // With no previous row both comparisons are against null, so the callback fires
            // whenever the new row has a userId or activeStoreId.
            if (old?.userId != entity.userId || old?.activeStoreId != entity.activeStoreId) identityChanged()
            session.value = entity
        }

        override suspend fun load(): SessionBootstrapEntity? = session.value

        override suspend fun markBasicSettingsCompleted(storeId: String) {
            // The flag is set only when the stored row's activeStoreId equals storeId. Example:
            // with the session on store "A", a call with "B" makes takeIf yield null, and the
            // elvis keeps the row unchanged.
            session.update { it?.takeIf { row -> row.activeStoreId == storeId }?.copy(basicSettingsCompleted = true) ?: it }
        }

        override suspend fun markStoreInventoryCompleted(storeId: String) {
            session.update { it?.takeIf { row -> row.activeStoreId == storeId }?.copy(storeInventoryCompleted = true) ?: it }
        }

        override suspend fun clear() {
            // The callback runs even when no session was stored.
            identityChanged()
            session.value = null
        }
    }

    val todayPrices = object : StoreTodayPriceDao {
        override suspend fun replace(entity: StoreTodayPriceEntity) { prices.update { it + (entity.storeId to entity) } }
        override suspend fun load(storeId: String): StoreTodayPriceEntity? = prices.value[storeId]
        override suspend fun loadAll(): List<StoreTodayPriceEntity> = prices.value.values.toList()
        override suspend fun delete(storeId: String) { prices.update { it - storeId } }
        override suspend fun clear() { prices.value = emptyMap() }
    }

    val basicSettings = object : StoreBasicSettingsDao {
        // Only synced rows are kept in memory.
        override suspend fun replace(entity: StoreBasicSettingsEntity) {
            // Rows with any other syncStatus are dropped without error, and the previously stored
            // row for that store stays in place.
            if (entity.syncStatus == "SYNCED") settings.update { it + (entity.storeId to entity) }
        }

        override suspend fun load(storeId: String): StoreBasicSettingsEntity? = settings.value[storeId]

        override suspend fun delete(storeId: String) { settings.update { it - storeId } }
        override suspend fun clear() { settings.value = emptyMap() }
    }

    val inventorySaves = object : StoreInventorySaveDao {
        // Only synced rows are kept in memory.
        override suspend fun replace(entity: StoreInventorySaveEntity) {
            if (entity.syncStatus == "SYNCED") inventory.update { it + (entity.storeId to entity) }
        }
        override suspend fun load(storeId: String): StoreInventorySaveEntity? = inventory.value[storeId]
        // The mapped flow is not filtered for repeats, so it may emit the same row again when
        // another store's entry changes.
        override fun observe(storeId: String): Flow<StoreInventorySaveEntity?> = inventory.map { it[storeId] }
        override suspend fun delete(storeId: String) { inventory.update { it - storeId } }
        override suspend fun clear() { inventory.value = emptyMap() }
    }

    // Drops the cached store rows, so later reads go back to the server; the session row stays.
    fun invalidate() {
        prices.value = emptyMap()
        settings.value = emptyMap()
        inventory.value = emptyMap()
    }

    // Returns null without a session, and an empty string for the store when none is active.
    fun identitySnapshot(): Pair<String, String>? = session.value?.let { it.userId to it.activeStoreId.orEmpty() }
}
