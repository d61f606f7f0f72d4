/*
 * Decodes a body only to prove it parses, so a bad body throws and a good one returns nothing.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a recovered response body decodes as a store customer envelope.
internal class StoreCustomerBodyDecoder(private val transport: EggApiTransport) : (String) -> Unit {
    /**
     * The decoded data is discarded, and a body that does not match the envelope fails inside
     * decodeFromString.
     */
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerPayload.serializer()), body).data
    }
}
