/*
 * Sends a read or dismiss action for one notification to the API, caches the notification the
 * server returns under the given account and store, and hands back the cached form. Both methods
 * run the same steps in the same order: call, convert, upsert, return.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreRealtimeDao
import com.zendalia.deviceinfo.data.network.EggApiClient

class StoreRealtimeRepository(
    private val api: EggApiClient,
    private val dao: StoreRealtimeDao,
) {
    suspend fun readNotification(
        accountId: String,
        storeId: String,
        notificationKey: String,
    ): UserNotificationData {
        val payload = api.readUserNotification(notificationKey.requireRealtimeUUID())
        // The business process key is taken from the server's reply, not supplied by the caller.
        val entity = payload.toCache(accountId, storeId, payload.businessProcessKey)
        dao.upsertNotification(entity)
        // Returning the converted entity means the caller sees exactly what was stored.
        return entity.toData()
    }

    suspend fun dismissNotification(
        accountId: String,
        storeId: String,
        notificationKey: String,
    ): UserNotificationData {
        val payload = api.dismissUserNotification(notificationKey.requireRealtimeUUID())
        val entity = payload.toCache(accountId, storeId, payload.businessProcessKey)
        dao.upsertNotification(entity)
        return entity.toData()
    }

}
