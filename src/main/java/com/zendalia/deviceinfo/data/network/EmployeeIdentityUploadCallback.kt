/*
 * Decodes a response body as an employee-state envelope and discards its data; malformed JSON
 * throws from invoke.
 */
package com.zendalia.deviceinfo.data.network

class EmployeeIdentityUploadCallback(
    private val transport: EggApiTransport
) : Function1<String, Unit> {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
            body
        ).data
    }
}
