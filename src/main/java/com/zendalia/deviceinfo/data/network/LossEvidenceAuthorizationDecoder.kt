/*
 * Checks that a response body parses as an ApiEnvelope holding a FileUploadAuthorizationPayload,
 * using the transport's JSON settings.
 */
package com.zendalia.deviceinfo.data.network

internal class LossEvidenceAuthorizationDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // The decoded payload is not returned; decoding throws on a malformed body.
        transport.json
            .decodeFromString(ApiEnvelope.serializer(FileUploadAuthorizationPayload.serializer()), body)
            .data
    }
}
