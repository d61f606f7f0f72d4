/*
 * Sends the prepared request unchanged through the transport's buffered read-retry path.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun executeCurrentStoreDailyBalanceRequest(request: Request, transport: EggApiTransport) = transport.executeBufferedWithReadRetry(request)
