/*
 * Passes a prepared OkHttp request unchanged to the shared transport and returns its buffered
 * response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class SetupEmployeePasswordExecutor(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse {
        return transport.executeBufferedWithReadRetry(request)
    }
}
