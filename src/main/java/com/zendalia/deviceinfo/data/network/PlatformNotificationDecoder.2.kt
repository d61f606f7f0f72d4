/*
 * Checks a platform notification body by decoding it as an ApiEnvelope of
 * PlatformNotificationPayload with the transport's Json.
 */
package com.zendalia.deviceinfo.data.network

internal class PlatformNotificationDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the envelope to validate the response body; the payload itself is discarded.
    override fun invoke(body: String) {
        // Decoding errors propagate as exceptions, the only failure signal callers get, since
        // invoke returns Unit.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PlatformNotificationPayload.serializer()),
            body,
        ).data
    }
}
