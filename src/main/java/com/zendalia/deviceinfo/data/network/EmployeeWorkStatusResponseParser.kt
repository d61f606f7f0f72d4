/*
 * Decodes an employee work-status response envelope to check its shape, discarding the decoded
 * data.
 */
package com.zendalia.deviceinfo.data.network

class EmployeeWorkStatusResponseParser(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
            body
        ).data
    }
}
