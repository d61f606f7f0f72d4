/*
 * Parses a platform notification body as an envelope and discards the data, so only malformed
 * bodies throw.
 */
package com.zendalia.deviceinfo.data.network

internal class PlatformNotificationDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PlatformNotificationPayload.serializer()),
            body,
        ).data
    }
}
