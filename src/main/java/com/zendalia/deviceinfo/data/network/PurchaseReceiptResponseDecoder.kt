/*
 * Decodes a purchase receipt envelope with the transport's json and discards it, so only
 * undecodable bodies throw.
 */
package com.zendalia.deviceinfo.data.network

internal class PurchaseReceiptResponseDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        with(transport) {
            json.decodeFromString(
                ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()),
                body
            ).data
        }
    }
}
