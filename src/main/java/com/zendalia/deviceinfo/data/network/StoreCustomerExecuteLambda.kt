/*
 * Decode-check callback that parses a response body as a store customer envelope and throws if the
 * body does not decode.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreCustomerExecuteLambda(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Validates that the body decodes as a store customer envelope; the result is discarded.
    override fun invoke(it: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerPayload.serializer()), it).data
    }
}
