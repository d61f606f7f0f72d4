/*
 * Decodes a response body, using the transport's JSON settings, into an envelope of delivery
 * collection payload, then reads its data.
 */
package com.zendalia.deviceinfo.data.network

/**
 * 送货收款回单：把响应体解码为信封，并读取其中的 `data`。
 */
internal class DeliveryCollectionDepositResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(responseBody: String) {
        // A malformed body makes decoding throw, so the error reaches the caller.
        val payload = transport.json.decodeFromString(
            ApiEnvelope.serializer(DeliveryCollectionPayload.serializer()),
            responseBody,
        )
        payload.data
    }
}
