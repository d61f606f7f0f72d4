/*
 * Sends a deduction request through the transport's buffered call with its read-retry handling,
 * passing the buffered response back unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class DeductStorePendingCollectionDepositRequestExecutor(
    private val transport: EggApiTransport,
) : suspend (Request) -> BufferedApiResponse {
    override suspend operator fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
