/*
 * Checks that a body decodes as an EmployeeTaskDetail envelope and discards the result, so
 * malformed bodies throw.
 */
package com.zendalia.deviceinfo.data.network

internal class EmployeeDetailBodyReader(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(it: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(EmployeeTaskDetail.serializer()),
            it,
        ).data
    }
}
