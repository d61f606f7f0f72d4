/*
 * Sends a request through the transport's buffered path, which retries on read.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

private suspend fun EggApiTransport.executePaymentLedgerRequest(
    request: Request,
): BufferedApiResponse = executeBufferedWithReadRetry(request)
