/*
 * Acts as a callback on a raw response body that only checks that it decodes into the enveloped
 * mutation-response shape.
 */
package com.zendalia.deviceinfo.data.network

class StorePendingCollectionResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(it: String) {
        // Decoding uses the transport's shared json configuration.
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
            it,
        )
        // The payload is read but not returned; only decoding is checked.
        envelope.data
    }
}
