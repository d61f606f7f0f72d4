/*
 * Checks a pending-collection mutation response body by decoding it into an envelope. As a
 * (String) -> Unit, success only means that decoding threw no exception.
 */
package com.zendalia.deviceinfo.data.network

class ConfirmStorePendingCollectionParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(responseBody: String) {
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePendingCollectionMutationResponse.serializer()),
            responseBody
        )
        // Only decoding matters here; the payload itself is discarded.
        envelope.data
    }
}
