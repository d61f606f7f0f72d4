/*
 * Serves as a (String) -> Unit body validator: it decodes an ApiEnvelope of
 * PublicAssistancePayload and discards the result, so a malformed body throws.
 */
package com.zendalia.deviceinfo.data.network

/**
 * 只校验公共协助响应体能否解码，结果不保留。
 */
internal class PublicAssistanceResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(
                    PublicAssistancePayload.serializer(),
                ),
                body,
            ).data
    }
}
