/*
 * Declares a single suspending call that clears all cached store data at once.
 */
package com.zendalia.deviceinfo.data.local

interface StoreRealtimeCacheCleaner {
    suspend fun clearAll()
}
