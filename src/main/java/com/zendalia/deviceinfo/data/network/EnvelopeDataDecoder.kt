/*
 * Checks a response body by decoding it as an ApiEnvelope wrapping a JsonObject, using the
 * transport's Json settings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonObject

internal class EnvelopeDataDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    /**
     * Returns nothing on success; a body that fails to decode throws to the caller.
     */
    override fun invoke(responseBody: String) {
        // Decoded only so that a malformed envelope fails; the data itself is not used.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(JsonObject.serializer()),
            responseBody,
        ).data
    }
}
