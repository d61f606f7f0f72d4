/*
 * Decodes a body as an ApiEnvelope of EmployeePermissionChoicesPayload and discards the result, so
 * only a decoding failure has any effect.
 */
package com.zendalia.deviceinfo.data.network

internal class EmployeePermissionChoicesDecoder(private val transport: EggApiTransport) :
    (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(EmployeePermissionChoicesPayload.serializer()),
            body,
        ).data
    }
}
