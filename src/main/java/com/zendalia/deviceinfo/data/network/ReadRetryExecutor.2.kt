/*
 * Lets callers run a request through the transport's buffered, read-retrying execution.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class ReadRetryExecutor(private val transport: EggApiTransport) {
    suspend operator fun invoke(request: Request): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
}
