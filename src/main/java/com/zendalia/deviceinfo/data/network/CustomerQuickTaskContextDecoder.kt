/*
 * Checks that a raw response body parses as an enveloped CustomerQuickTaskContext, using the
 * transport's shared Json configuration.
 */
package com.zendalia.deviceinfo.data.network

internal class CustomerQuickTaskContextDecoder(
    private val transport: EggApiTransport
) {
    operator fun invoke(payload: String) {
        // A malformed or mismatched payload makes decodeFromString throw to the caller.
        val envelope = transport.json.decodeFromString<ApiEnvelope<CustomerQuickTaskContext>>(payload)
        // Decodes only to validate the payload; the data itself is discarded.
        envelope.data
    }
}
