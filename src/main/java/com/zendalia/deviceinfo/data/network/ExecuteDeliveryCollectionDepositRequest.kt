package com.zendalia.deviceinfo.data.network

import okhttp3.Request

/**
 * 执行收款接口请求，以缓冲方式读取响应，读取失败时重试。
 */
internal suspend fun EggApiTransport.executeDeliveryCollectionDepositRequest(
    request: Request,
): BufferedApiResponse = executeBufferedWithReadRetry(request)
