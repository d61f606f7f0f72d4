/*
 * Decodes a body as a StoreJobEmployeeStatePayload envelope and discards it, so only parse
 * failures matter.
 */
package com.zendalia.deviceinfo.data.network

private class CreateStoreEmployeePostParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreJobEmployeeStatePayload>>(body).data
    }
}
