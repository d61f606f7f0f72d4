/*
 * Decodes an estimate response body into an enveloped store-customer payload using the transport's
 * Json.
 */
package com.zendalia.deviceinfo.data.network

/**
 * Decodes the estimate response body as an enveloped store-customer payload and reads its `data`.
 */
internal class StoreCustomerDeliveryEstimateResponseDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // Returns Unit, so the only outcome callers see is a decode failure thrown here.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreCustomerPayload.serializer()),
            body,
        ).data
    }
}
