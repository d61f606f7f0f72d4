/*
 * Sends the temporary balances request through the shared transport and returns its buffered
 * response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun executeStoreTaskTemporaryBalancesRequest(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse {
    return transport.executeBufferedWithReadRetry(request)
}
