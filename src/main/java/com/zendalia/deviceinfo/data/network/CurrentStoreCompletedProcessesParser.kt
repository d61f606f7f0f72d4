/*
 * Checks a response body by decoding it with the transport's Json; a malformed body surfaces as
 * the decoder's exception.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.Json

/**
 * Usable anywhere a (String) -> Unit body check is expected.
 */
internal class CurrentStoreCompletedProcessesParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the envelope only to check the body; the payload is not returned.
    override fun invoke(body: String) {
        val json: Json = transport.json
        json.decodeFromString(
            ApiEnvelope.serializer(StoreCompletedProcessListPayload.serializer()),
            body,
        ).data
    }
}
