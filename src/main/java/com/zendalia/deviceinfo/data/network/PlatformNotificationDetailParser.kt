/*
 * Checks a notification-detail response body by decoding it with the transport's shared Json
 * configuration, returning Unit when decoding succeeds.
 */
package com.zendalia.deviceinfo.data.network

class PlatformNotificationDetailParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        val envelopeSerializer =
            ApiEnvelope.serializer(PlatformNotificationPayload.serializer())
        // The decoded data is not used; decoding throws on a malformed body.
        transport.json.decodeFromString(envelopeSerializer, body).data
    }
}
