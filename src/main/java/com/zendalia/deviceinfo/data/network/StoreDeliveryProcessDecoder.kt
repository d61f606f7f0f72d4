/*
 * Checks that a response body parses as an envelope holding StoreChildProcessPayload, then
 * discards the result.
 */
package com.zendalia.deviceinfo.data.network

class StoreDeliveryProcessDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the body to check it parses; the payload itself is not returned.
    override fun invoke(body: String) {
        // A malformed body makes decodeFromString throw, and the exception reaches the caller.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreChildProcessPayload.serializer()),
            body,
        ).data
    }
}
