/*
 * Decodes an employee task-records envelope from a body and discards the result.
 */
package com.zendalia.deviceinfo.data.network

class EmployeeRecordsDecoder(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<EmployeeTaskRecords>>(body).data
    }
}
