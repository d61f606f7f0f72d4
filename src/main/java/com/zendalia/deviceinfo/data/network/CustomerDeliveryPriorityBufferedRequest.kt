/*
 * Passes delivery-priority requests unchanged to the transport's buffered execution helper and
 * returns its response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.executeCustomerDeliveryPriorityRequest(
    request: Request
): BufferedApiResponse = executeBufferedWithReadRetry(request)
