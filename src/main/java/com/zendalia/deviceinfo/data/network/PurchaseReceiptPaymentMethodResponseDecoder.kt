/*
 * Validates a payment-method change response body by parsing it with the transport's shared JSON
 * configuration.
 */
package com.zendalia.deviceinfo.data.network

internal class PurchaseReceiptPaymentMethodResponseDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the envelope only to validate the body; the payload itself is discarded.
    override fun invoke(body: String) {
        // A malformed body throws here, which is the only failure signal callers get.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptPaymentMethodChangePayload.serializer()),
            body,
        ).data
    }
}
