/*
 * Parses a response body with the transport's shared Json into an envelope whose payload is a JSON
 * object.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonObject

internal class DeliveryHomePageDecoder(
    private val transport: EggApiTransport,
) {
    // Decodes the envelope to check the body; the decoded data is not returned.
    operator fun invoke(body: String) {
        with(transport) {
            // Malformed JSON makes decodeFromString throw, and that exception is the only way a
            // bad body is reported.
            json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), body).data
        }
    }
}
