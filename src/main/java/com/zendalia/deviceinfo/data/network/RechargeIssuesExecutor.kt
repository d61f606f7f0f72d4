/*
 * Hands a recharge-issues request to the shared transport and suspends until its buffered response
 * returns.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

class RechargeIssuesExecutor(private val transport: EggApiTransport) {
    suspend operator fun invoke(request: Request): BufferedApiResponse =
        transport.executeBufferedWithReadRetry(request)
}
