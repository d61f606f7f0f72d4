/*
 * Decodes a body as a store-customer group-list envelope and discards the data, so only a decoding
 * exception has effect.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreCustomerGroupsBodyReader(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreCustomerGroupListPayload.serializer()),
            body
        ).data
    }
}
