/*
 * Sends an analyze-recovery request by delegating wholly to the transport's buffered,
 * read-retrying execution helper.
 */
package com.zendalia.deviceinfo.data.network

import okhttp3.Request

internal suspend fun EggApiTransport.sendAnalyzeRecovery(
    request: Request,
): BufferedApiResponse = executeBufferedWithReadRetry(request)
