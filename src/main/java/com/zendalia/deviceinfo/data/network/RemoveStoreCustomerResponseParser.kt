/*
 * Decodes a response body as an envelope of a store-customer summary and returns nothing, so a
 * body that fails to decode throws rather than passing silently.
 */
package com.zendalia.deviceinfo.data.network

internal class RemoveStoreCustomerResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreCustomerSummaryPayload.serializer()), body).data
    }
}
