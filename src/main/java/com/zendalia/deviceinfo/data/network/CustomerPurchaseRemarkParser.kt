/*
 * Checks a response body by decoding it as an envelope around a customer purchase task payload,
 * using the transport's JSON settings.
 */
package com.zendalia.deviceinfo.data.network

private class CustomerPurchaseRemarkParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response envelope and reads its payload; the payload itself is not kept.
    override fun invoke(body: String) {
        // A body that does not match the envelope shape throws here instead of returning.
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(CustomerPurchaseTaskPayload.serializer()),
                body,
            )
            .data
    }
}
