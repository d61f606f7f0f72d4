/*
 * Parses a response body as an ApiEnvelope of PendingCustomerProfileChangesPayload using the
 * transport's Json configuration.
 */
package com.zendalia.deviceinfo.data.network

class PendingCustomerProfileChangesDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response envelope; the payload itself is not returned.
    override fun invoke(responseBody: String) {
        // Malformed or mismatched JSON makes decodeFromString throw, so invoke returns normally
        // only for a parsable body.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PendingCustomerProfileChangesPayload.serializer()),
            responseBody,
        ).data
    }
}
