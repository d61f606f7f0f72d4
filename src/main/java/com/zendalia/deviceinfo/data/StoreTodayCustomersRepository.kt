/*
 * Fetches one page of today's customers and returns it only after validateTodayCustomers accepts
 * it.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.StoreTodayCustomersPayload

class StoreTodayCustomersRepository(
    private val api: EggApiClient
) {
    /**
     * The store is not sent to the API; it is only checked against the reply's storeId.
     */
    suspend fun page(store: String, kind: String, cursor: String): StoreTodayCustomersPayload =
        api.storeTodayCustomers(kind, cursor).also { validateTodayCustomers(it, store, kind) }
}
