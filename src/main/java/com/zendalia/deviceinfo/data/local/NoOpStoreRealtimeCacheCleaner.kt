/*
 * Implements StoreRealtimeCacheCleaner with a clearAll that returns at once and clears nothing.
 */
package com.zendalia.deviceinfo.data.local

internal object NoOpStoreRealtimeCacheCleaner : StoreRealtimeCacheCleaner {
    override suspend fun clearAll() = Unit
}
