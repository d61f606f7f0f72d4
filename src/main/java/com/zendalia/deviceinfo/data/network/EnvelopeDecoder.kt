/*
 * Checks that a response body parses as an ApiEnvelope of the given response type. It throws if
 * parsing fails and returns nothing.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.reflect.KType
import kotlinx.serialization.serializer

// Decodes the body as an envelope of the expected response type; the data itself is discarded.
internal class EnvelopeDecoder(
    private val transport: EggApiTransport,
    private val responseType: KType,
) : (String) -> Unit {
    override operator fun invoke(body: String) {
        val json = transport.json
        // The inner serializer is looked up at runtime by KType from the Json instance's
        // serializers module.
        json.decodeFromString(
            ApiEnvelope.serializer(json.serializersModule.serializer(responseType)),
            body,
        ).data
    }
}
