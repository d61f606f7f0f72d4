package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/** Sends the printer-logo recovery request, retrying on read failures. */
internal suspend fun EggApiTransport.executeRecoverPrinterLogoRequest(
    request: Request,
): BufferedApiResponse = executeBufferedWithReadRetry(request)
