/*
 * Retry callback that resends the request through the buffered read-retry path.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend inline fun EggApiTransport.deliveryCollectionsRetry(
    request: Request,
): BufferedApiResponse = executeBufferedWithReadRetry(request)
