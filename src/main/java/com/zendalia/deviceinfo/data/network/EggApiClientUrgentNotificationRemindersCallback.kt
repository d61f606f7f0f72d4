/*
 * Decodes a string as an enveloped UrgentNotificationReminderPagePayload and discards the result,
 * so bad input surfaces only as a thrown exception.
 */
package com.zendalia.deviceinfo.data.network

class EggApiClientUrgentNotificationRemindersCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(UrgentNotificationReminderPagePayload.serializer()),
            it,
        ).data
    }
}
