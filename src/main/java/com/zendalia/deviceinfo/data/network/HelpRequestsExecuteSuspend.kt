/*
 * Lets help request calls run as a suspending function that goes through the transport and yields
 * a buffered response.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal class HelpRequestsExecuteSuspend(
    private val transport: EggApiTransport,
) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
