/*
 * Converts the JSON object for the current store business process to and from
 * CurrentStoreBusinessProcessPayload, and works only with JSON encoders and decoders. Decoding
 * reads the whole object and requires the businessProcess key. An explicit null becomes a null
 * field, and any other value goes to the generated StoreBusinessProcessDetailsPayload serializer.
 * Encoding always writes the key, using JsonNull when there is no process, so its output passes
 * the decoder's presence check.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

object CurrentBusinessProcessSerializer : KSerializer<CurrentStoreBusinessProcessPayload> {
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("CurrentStoreBusinessProcessPayload") {
        // The descriptor declares one nullable element to describe the shape, but both directions
        // go through JSON elements directly rather than element-by-element encoding.
        element("businessProcess", StoreBusinessProcessDetailsPayload.serializer().nullable.descriptor)
    }

    override fun deserialize(decoder: Decoder): CurrentStoreBusinessProcessPayload {
        // Any non-JSON format is rejected, because the body relies on decodeJsonElement.
        val jsonDecoder = decoder as? JsonDecoder ?: throw SerializationException("Expected JSON business state")
        val root = jsonDecoder.decodeJsonElement().jsonObject
        // The key must be present; an explicit JSON null means no business process.
        val businessProcess = root["businessProcess"] ?: throw SerializationException("Missing businessProcess")
        // For example, {"businessProcess": null} gives a payload with a null process, while {}
        // throws. Using jsonDecoder.json keeps the caller's Json configuration for the nested
        // object.
        return CurrentStoreBusinessProcessPayload(
            businessProcess = businessProcess
                .takeUnless { it == JsonNull }
                ?.let { jsonDecoder.json.decodeFromJsonElement(StoreBusinessProcessDetailsPayload.serializer(), it) }
        )
    }

    override fun serialize(encoder: Encoder, value: CurrentStoreBusinessProcessPayload) {
        val jsonEncoder = encoder as? JsonEncoder ?: throw SerializationException("Expected JSON business state")
        jsonEncoder.encodeJsonElement(buildJsonObject {
            // The key is written even when its value is null, which matches the deserializer's
            // rule that it must be present.
            put(
                "businessProcess",
                value.businessProcess
                    ?.let { jsonEncoder.json.encodeToJsonElement(StoreBusinessProcessDetailsPayload.serializer(), it) }
                    ?: JsonNull,
            )
        })
    }
}
