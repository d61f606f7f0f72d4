/*
 * Works as a (String) -> Unit check: decoding the text with the transport's Json throws on
 * malformed or mismatched input, and otherwise returns nothing.
 */
package com.zendalia.deviceinfo.data.network

internal class TodayDailyPriceDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    // 仅校验响应体可按 ApiEnvelope<TodayDailyPricePayload> 解码，结果丢弃
    override fun invoke(text: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(TodayDailyPricePayload.serializer()),
            text
        ).data
    }
}
