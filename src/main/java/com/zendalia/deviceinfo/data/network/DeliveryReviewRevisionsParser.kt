/*
 * Checks that a response body parses as an envelope wrapping a list of delivery review revision
 * payloads.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.builtins.ListSerializer

internal class DeliveryReviewRevisionsParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    // Decodes the envelope and reads its data; the result itself is not handed back.
    override fun invoke(body: String) {
        // Uses the transport's Json settings, so a body that doesn't fit makes this call throw.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(
                ListSerializer(DeliveryReviewRevisionPayload.serializer()),
            ),
            body,
        ).data
    }
}
