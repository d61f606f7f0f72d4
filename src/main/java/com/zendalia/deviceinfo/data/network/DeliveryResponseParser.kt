/*
 * Checks that a response body decodes, with the transport's JSON settings, as an envelope around a
 * delivery work item, and returns nothing.
 */
package com.zendalia.deviceinfo.data.network

internal class DeliveryResponseParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(responseText: String) {
        // Decoding checks the response shape; the payload itself is not used.
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
            responseText
        )
        // Malformed text has already thrown during decoding before this read.
        envelope.data
    }
}
