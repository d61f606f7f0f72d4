/*
 * Decodes a JSON body as a daily-balance envelope and discards the data, so it only checks that
 * the body parses; decoding errors propagate to the caller.
 */
package com.zendalia.deviceinfo.data.network

/**
 * Decodes the HTTP body, which is a JSON string, as the envelope of a store's daily balance.
 * The decoded data is not returned.
 * @param body the HTTP body as a JSON string
 */
internal class StoreDailyBalanceBodyParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreDailyBalancePayload>>(body).data
    }
}
