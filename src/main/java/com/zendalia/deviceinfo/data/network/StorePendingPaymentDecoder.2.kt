/*
 * Acts as a string callback that checks a response body by decoding it into a pending-payments
 * envelope.
 */
package com.zendalia.deviceinfo.data.network

/** Decodes a store pending-payments envelope from a response body; the decoded data is not kept. */
class StorePendingPaymentDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(it: String) {
        // The transport's shared Json settings apply, and a body that does not match the envelope
        // throws here.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePendingPaymentListPayload.serializer()),
            it
        ).data
    }
}
