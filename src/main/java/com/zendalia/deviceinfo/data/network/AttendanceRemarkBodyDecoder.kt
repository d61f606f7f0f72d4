/*
 * Decodes a body as a state envelope and discards the result, so a malformed body throws.
 */
package com.zendalia.deviceinfo.data.network

class AttendanceRemarkBodyDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreJobEmployeeStatePayload>>(body).data
    }
}
