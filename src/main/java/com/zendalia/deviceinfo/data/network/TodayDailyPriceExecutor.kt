/*
 * Executes a prepared OkHttp request by delegating entirely to the transport's
 * executeBufferedWithReadRetry and returns its BufferedApiResponse unchanged.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class TodayDailyPriceExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
