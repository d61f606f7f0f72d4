/*
 * Parses a response body as an enveloped purchase receipt work item, using the transport's shared
 * JSON configuration.
 */
package com.zendalia.deviceinfo.data.network

internal class ReceiptDetailDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    /**
     * A body that does not match the envelope shape throws during decoding.
     */
    override fun invoke(responseBody: String) {
        // Decodes the envelope and reads its data; the result is not returned
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptWorkItemPayload.serializer()),
            responseBody
        ).data
    }
}
