/*
 * Fetches home-page payloads from the API and maps them into data classes; load builds the whole
 * home screen, and next pages through more activities by cursor.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreActivityPagePayload
import com.zendalia.deviceinfo.data.network.StoreHomePagePayload

class StoreHomePageRepository(
    private val api: EggApiClient,
    private val storeId: String,
) {
    suspend fun load(): StoreHomePageData {
        val payload: StoreHomePagePayload = api.storeHomePage()
        // The store id comes from the constructor, not from the payload.
        return mapStoreHomePage(payload, storeId)
    }

    /**
     * The cursor, even null, goes straight to the API; this mapping takes no store id.
     */
    suspend fun next(cursor: String?): StoreActivityPageData {
        val payload: StoreActivityPagePayload = api.storeActivityPage(cursor)
        return mapStoreActivityPage(payload)
    }
}
