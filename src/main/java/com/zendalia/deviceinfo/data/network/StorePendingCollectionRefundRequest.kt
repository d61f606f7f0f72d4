/*
 * Runs a refund request through the transport's executeBufferedWithReadRetry and returns the
 * buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.executeStorePendingCollectionRefundRequest(
    request: Request
): BufferedApiResponse = executeBufferedWithReadRetry(request)
