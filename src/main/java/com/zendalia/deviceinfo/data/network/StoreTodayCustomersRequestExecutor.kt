package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/**
 * 今日顧客一覧のHTTP実行単位。
 */
suspend fun storeTodayCustomersRequestExecutor(
    transport: EggApiTransport,
    request: Request,
): BufferedApiResponse = transport.executeBufferedWithReadRetry(request)
