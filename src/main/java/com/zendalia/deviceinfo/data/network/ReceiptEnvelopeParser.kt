/*
 * Validates a receipt response body by decoding it as an envelope of a purchase receipt result
 * with the transport's Json, which throws on malformed input.
 */
package com.zendalia.deviceinfo.data.network

internal class ReceiptEnvelopeParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // Decodes the envelope only to validate the body; the payload is discarded.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()),
            body,
        ).data
    }
}
