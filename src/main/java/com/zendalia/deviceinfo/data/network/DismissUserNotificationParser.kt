/*
 * Checks the body of a dismiss-notification response and returns nothing once the response
 * envelope decodes.
 */
package com.zendalia.deviceinfo.data.network

internal class DismissUserNotificationParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the response envelope to validate it; the payload itself is not used.
    override fun invoke(responseBody: String) {
        // If the body is malformed, decodeFromString throws, so the caller sees the failure.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(UserNotificationPayload.serializer()),
            responseBody
        ).data
    }
}
