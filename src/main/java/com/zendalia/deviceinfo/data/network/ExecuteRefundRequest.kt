/*
 * Passes a refund request to the transport's executeBufferedWithReadRetry and returns its
 * BufferedApiResponse unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

private suspend fun executeRefundRequest(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
