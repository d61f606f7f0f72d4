/*
 * Validates a response string against the enveloped employee-state schema using the transport's
 * Json; malformed input throws from decodeFromString.
 */
package com.zendalia.deviceinfo.data.network

class StoreJobEmployeesDecoder(private val transport: EggApiTransport) : (String) -> Unit {
    override operator fun invoke(it: String) {
        // Decodes the response body as a check; the decoded payload is not kept.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
            it
        ).data
    }
}
