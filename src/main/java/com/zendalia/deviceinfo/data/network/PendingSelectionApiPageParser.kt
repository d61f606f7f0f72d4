/*
 * Decodes a body as a pending-selection page envelope and discards the result, so malformed bodies
 * throw serialization errors.
 */
package com.zendalia.deviceinfo.data.network

class PendingSelectionApiPageParser(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PendingSelectionPagePayload.serializer()),
            body
        ).data
    }
}
