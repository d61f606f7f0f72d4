/*
 * Parses a store-customer body as an envelope and discards the result, so a malformed body throws.
 */
package com.zendalia.deviceinfo.data.network

class StoreCustomerPutCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerPayload.serializer()), body).data
    }
}
