/*
 * Decodes a store-customer group envelope and discards its data, so malformed bodies fail with the
 * serializer's exception.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreCustomerGroupResponseReader(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerGroupPayload.serializer()), body).data
    }
}
