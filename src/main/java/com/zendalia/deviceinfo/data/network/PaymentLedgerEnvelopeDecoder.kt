/*
 * Wraps the transport's shared JSON settings as a String-to-Unit function that response bodies can
 * be passed to.
 */
package com.zendalia.deviceinfo.data.network

// Decodes the response body only to check it parses; the payload is discarded.
private class PaymentLedgerEnvelopeDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // A body that fails to decode makes decodeFromString throw, and that exception is the only
        // result the caller gets.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
            body,
        ).data
    }
}
