/*
 * Decodes a response body as a child-process envelope and discards the payload.
 */
package com.zendalia.deviceinfo.data.network

class StoreChildProcessCallback(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreChildProcessPayload>>(body).data
    }
}
