/*
 * Suspends while the shared transport executes a prepared rename request, returning its buffered
 * response unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class StoreCustomerGroupRenameExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
