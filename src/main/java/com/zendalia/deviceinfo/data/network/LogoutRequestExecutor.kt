/*
 * Sends a logout request through the transport's buffered call with read retry.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.executeLogoutRequest(
    request: Request
): BufferedApiResponse = executeBufferedWithReadRetry(request)
