/*
 * Sends a remove-customer-file request and returns its buffered response, delegating read retries
 * to the transport.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

suspend fun executeRemoveCustomerFileRequest(transport: EggApiTransport, request: Request): BufferedApiResponse =
    transport.executeBufferedWithReadRetry(request)
