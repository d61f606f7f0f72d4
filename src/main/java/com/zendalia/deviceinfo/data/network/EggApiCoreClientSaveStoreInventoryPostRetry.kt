/*
 * Sends a request once through the transport's buffered read-retry path; the online-recovery layer
 * can call invoke again for each attempt.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/** Runs a request through the transport's buffered read-retry path for online recovery. */
private class EggApiCoreClientSaveStoreInventoryPostRetry(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(
        request,
    )
}
