/*
 * Decodes a body as an ApiEnvelope of StoreTodayCustomersPayload with the transport's Json
 * settings.
 */
package com.zendalia.deviceinfo.data.network

/**
 * 今日顧客一覧レスポンス解析単位。
 */
class StoreTodayCustomersResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    override fun invoke(body: String) {
        val json = transport.json
        // Malformed or mismatched JSON makes decodeFromString throw.
        json.decodeFromString(ApiEnvelope.serializer(StoreTodayCustomersPayload.serializer()), body).data
    }
}
