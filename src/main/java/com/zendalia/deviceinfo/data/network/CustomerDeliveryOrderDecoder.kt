/*
 * Decodes a customer delivery-order response body into its API envelope, as a check that the body
 * parses.
 */
package com.zendalia.deviceinfo.data.network

/** Parses one customer delivery-order read body. */
internal class CustomerDeliveryOrderDecoder(private val transport: EggApiTransport) :
    (String) -> Unit {

    override fun invoke(body: String) {
        // Returns nothing, so the caller learns only whether decoding throws on the body.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDeliveryOrderInfo.serializer()),
            body,
        ).data
    }
}
