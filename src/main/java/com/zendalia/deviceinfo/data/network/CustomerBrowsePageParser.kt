/*
 * Checks a browse-page response body by decoding it with the transport's JSON settings.
 */
package com.zendalia.deviceinfo.data.network

internal class CustomerBrowsePageParser(
    private val transport: EggApiTransport,
) {
    // Decodes the response envelope; the payload itself is not returned.
    operator fun invoke(body: String) {
        // Malformed JSON or a schema mismatch makes this call throw.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerBrowsePagePayload.serializer()),
            body,
        ).data
    }
}
