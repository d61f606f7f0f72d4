/*
 * Validates a response body by decoding it as a delivery completion context envelope and
 * discarding the result; decode errors propagate to the caller.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

// Checks that a response body decodes as a delivery completion context envelope.
private class DeliveryReviewRevisionCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<DeliveryCompletionContextPayload>>(body).data
    }
}
