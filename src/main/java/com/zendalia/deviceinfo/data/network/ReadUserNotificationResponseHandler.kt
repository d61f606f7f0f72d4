/*
 * Decodes a user-notification envelope from the body and discards its data; a malformed body makes
 * decoding throw.
 */
package com.zendalia.deviceinfo.data.network

class ReadUserNotificationResponseHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(it: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(UserNotificationPayload.serializer()),
            it,
        ).data
    }
}
