/*
 * Checks store task response bodies as a string callback, throwing when the envelope cannot be
 * decoded.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreTaskPayloadReader(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the body so that a malformed payload fails; the payload itself is not kept.
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreTaskPayload.serializer()), body).data
    }
}
