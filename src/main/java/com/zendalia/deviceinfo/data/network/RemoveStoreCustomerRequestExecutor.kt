/*
 * Passes each request unchanged to the shared transport's buffered read-retry call and returns the
 * buffered response it produces.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class RemoveStoreCustomerRequestExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
