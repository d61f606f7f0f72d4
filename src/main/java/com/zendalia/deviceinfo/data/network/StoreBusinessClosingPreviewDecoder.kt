/*
 * Decodes a closing-preview response body with the transport's shared Json instance and keeps
 * nothing from it.
 */
package com.zendalia.deviceinfo.data.network

class StoreBusinessClosingPreviewDecoder(private val transport: EggApiTransport) : (String) -> Unit {
    // Decodes the envelope and reads its data; the result itself is not returned.
    override fun invoke(body: String) {
        // decodeFromString throws on malformed or mismatched JSON, so a normal return means the
        // body decoded.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreBusinessClosingPreviewPayload.serializer()),
            body,
        ).data
    }
}
