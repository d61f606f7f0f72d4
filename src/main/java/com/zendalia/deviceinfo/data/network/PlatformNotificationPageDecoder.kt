/*
 * Checks that a response body parses as a notification page envelope and discards the decoded
 * data.
 */
package com.zendalia.deviceinfo.data.network

internal class PlatformNotificationPageDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<PlatformNotificationPagePayload>>(body).data
    }
}
