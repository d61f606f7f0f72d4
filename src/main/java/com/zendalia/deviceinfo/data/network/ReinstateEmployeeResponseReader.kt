/*
 * Decodes a body as an ApiEnvelope of StoreJobEmployeeStatePayload and drops the data, so a
 * malformed body throws.
 */
package com.zendalia.deviceinfo.data.network

class ReinstateEmployeeResponseReader(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
            body,
        ).data
    }
}
