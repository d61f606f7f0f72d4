/*
 * Checks that a response body decodes as an enveloped employee task statistics payload.
 */
package com.zendalia.deviceinfo.data.network

class EmployeeStatisticsParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        // The decoded data is dropped, so a mismatched body only surfaces as a thrown exception.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(EmployeeTaskStatistics.serializer()),
            body
        ).data
    }
}
