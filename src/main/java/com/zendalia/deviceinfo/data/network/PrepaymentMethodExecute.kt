/*
 * Sends prepayment requests via executeBufferedWithReadRetry and returns the buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.executePrepaymentRequest(request: Request): BufferedApiResponse =
    executeBufferedWithReadRetry(request)
