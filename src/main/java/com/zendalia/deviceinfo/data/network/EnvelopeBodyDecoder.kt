/*
 * Checks that a response body decodes as an envelope around a JSON object, then discards the
 * decoded data.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonObject

private class EnvelopeBodyDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        val serializer = ApiEnvelope.serializer(JsonObject.serializer())
        transport.json.decodeFromString(serializer, body).data
    }
}
