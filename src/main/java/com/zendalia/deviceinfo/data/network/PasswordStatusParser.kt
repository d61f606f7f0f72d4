/*
 * Checks a password-status body against the envelope schema by decoding it through the transport's
 * shared Json settings, so a failure shows up only as a thrown exception.
 */
package com.zendalia.deviceinfo.data.network

/**
 * Decodes a raw password-status response body as an [ApiEnvelope] of [CurrentPasswordStatus].
 * The decoded data is not returned.
 */
class PasswordStatusParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(rawJson: String) {
        // Decoding errors from kotlinx.serialization reach the caller, and a normal return leaves
        // no value behind.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CurrentPasswordStatus.serializer()),
            rawJson,
        ).data
    }
}
