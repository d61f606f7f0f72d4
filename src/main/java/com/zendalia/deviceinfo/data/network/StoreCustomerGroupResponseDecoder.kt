/*
 * Parses a response body as an enveloped customer group payload and discards the result, so only
 * decoding failures have any effect.
 */
package com.zendalia.deviceinfo.data.network

class StoreCustomerGroupResponseDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // The decoded data value is read and then dropped.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreCustomerGroupPayload.serializer()),
            body,
        ).data
    }
}
