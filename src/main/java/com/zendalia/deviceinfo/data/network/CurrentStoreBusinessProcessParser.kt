/*
 * Checks a response body against the transport's JSON settings; as a (String) -> Unit, it reports
 * failure only by throwing.
 */
package com.zendalia.deviceinfo.data.network

class CurrentStoreBusinessProcessParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the envelope so a malformed body fails here; the payload itself is not kept.
    override fun invoke(response: String) {
        transport.json.decodeFromString<ApiEnvelope<CurrentStoreBusinessProcessPayload>>(response).data
    }
}
