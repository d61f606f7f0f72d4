/*
 * Sends a store payment information request through the transport's buffered read-retry execution.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.executeStorePaymentInformation(
    request: Request,
): BufferedApiResponse = executeBufferedWithReadRetry(request)
