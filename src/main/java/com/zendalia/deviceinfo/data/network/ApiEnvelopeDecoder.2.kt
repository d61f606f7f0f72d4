/*
 * Validates a body by decoding it as an envelope around a JSON object.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonObject

class ApiEnvelopeDecoder(private val transport: EggApiTransport) {
    // Decodes the envelope only to check the body; the data is not kept.
    operator fun invoke(body: String) {
        val json = transport.json
        // Malformed bodies throw from decodeFromString; nothing is returned.
        json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), body).data
    }
}
