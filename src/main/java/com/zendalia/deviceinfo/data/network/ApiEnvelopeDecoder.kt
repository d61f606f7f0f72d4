/*
 * Checks a JSON body against the envelope shape for a response type known only at runtime;
 * decoding errors propagate to the caller and nothing is returned.
 * Without a type, it validates a body by decoding it as an envelope around a JSON object.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer

/** Checks that a response body decodes as an [ApiEnvelope] of the given response type; the decoded data is discarded. */
internal class ApiEnvelopeDecoder(
    private val transport: EggApiTransport,
    private val responseType: KType = typeOf<JsonObject>(),
) : (String) -> Unit {
    // Decodes the envelope only to check the body; the data is not kept. Malformed bodies throw
    // from decodeFromString; nothing is returned.
    override fun invoke(body: String) {
        val json = transport.json
        // The data serializer is looked up in the transport's module on every call, so contextual
        // types registered there are used.
        val dataSerializer = json.serializersModule.serializer(responseType)
        val root = json.decodeFromString(ApiEnvelope.serializer(dataSerializer), body)
        root.data
    }
}
