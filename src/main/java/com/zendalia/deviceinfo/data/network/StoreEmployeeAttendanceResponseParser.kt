/*
 * Validates an attendance response body by decoding it as an envelope carrying a job-employee
 * state payload; nothing is returned.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreEmployeeAttendanceResponseParser(
    private val transport: EggApiTransport
) {
    // Decodes the response envelope only to validate it; the payload is discarded.
    operator fun invoke(body: String) {
        // A malformed body makes the decode throw, so the caller sees failure only as an
        // exception.
        transport.json.decodeFromString<ApiEnvelope<StoreJobEmployeeStatePayload>>(body).data
    }
}
