/*
 * Decodes a body with the transport's JSON settings and discards the result, so malformed input
 * throws.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a response body parses as a store customer list envelope.
class StoreCustomersDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerListPayload.serializer()), body).data
    }

}
