/*
 * Decodes a raw response as an employee-state envelope and discards it, so any decoding exception
 * is its only effect.
 */
package com.zendalia.deviceinfo.data.network

private class RemoveEmployeeResponseHandler(
    private val api: EggApiTransport
) : (String) -> Unit {
    override fun invoke(raw: String) {
        api.json.decodeFromString(
            ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
            raw
        ).data
    }
}
