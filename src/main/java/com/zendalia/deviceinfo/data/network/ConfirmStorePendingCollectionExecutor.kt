/*
 * Passes a prepared request unchanged to the shared transport and returns its BufferedApiResponse
 * with no handling of its own.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class ConfirmStorePendingCollectionExecutor(
    private val transport: EggApiTransport
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
