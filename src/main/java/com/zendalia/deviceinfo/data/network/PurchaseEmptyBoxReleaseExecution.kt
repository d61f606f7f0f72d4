/*
 * Sends a purchase empty-box release request and buffers the response, retrying on read failures.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.executePurchaseEmptyBoxRelease(
    request: Request,
): BufferedApiResponse = executeBufferedWithReadRetry(request)
