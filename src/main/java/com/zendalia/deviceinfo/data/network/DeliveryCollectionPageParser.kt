/*
 * Decodes a body as a delivery-collection page envelope and discards the data, so only decoding
 * failures surface.
 */
package com.zendalia.deviceinfo.data.network

internal class DeliveryCollectionPageParser(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        with(transport) { json.decodeFromString(ApiEnvelope.serializer(DeliveryCollectionPagePayload.serializer()), body).data }
    }
}
