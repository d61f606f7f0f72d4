/*
 * Checks that a notifications response body decodes as an enveloped notification list, then
 * discards the result.
 */
package com.zendalia.deviceinfo.data.network

import kotlin.Unit

internal class UserNotificationsDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {

    // Parses the response body as an envelope; the payload itself is not kept.
    override fun invoke(it: String) {
        // A malformed body makes decodeFromString throw, so invalid responses fail here rather
        // than returning silently.
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(UserNotificationListPayload.serializer()),
                it
            )
            .data
    }
}
