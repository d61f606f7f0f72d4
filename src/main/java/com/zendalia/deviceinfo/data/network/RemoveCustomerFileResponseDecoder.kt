/*
 * Turns a remove-customer-file response body into Unit; the only failure path is decoding
 * throwing.
 */
package com.zendalia.deviceinfo.data.network

class RemoveCustomerFileResponseDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the body only to check that it parses; the payload itself is discarded.
    override fun invoke(it: String) {
        // Malformed JSON or a body not shaped as this envelope makes decodeFromString throw to the
        // caller.
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreFilePayload.serializer()), it).data
    }
}
