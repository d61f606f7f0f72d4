/*
 * Validates a delivery collection response body by decoding its enveloped payload: a malformed
 * body makes decodeFromString throw, and otherwise nothing is returned.
 */
package com.zendalia.deviceinfo.data.network

internal class DeliveryCollectionResponseHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Only checks that the response body decodes; the payload itself is discarded.
    override fun invoke(responseBody: String) {
        transport.json
            .decodeFromString<ApiEnvelope<DeliveryCollectionPayload>>(
                responseBody,
            )
            .data
    }
}
