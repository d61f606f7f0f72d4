/*
 * Acts as a String-to-Unit function that parses a payload as an ApiEnvelope of
 * StoreJobEmployeeStatePayload, using the transport's shared JSON settings.
 */
package com.zendalia.deviceinfo.data.network

class StoreEmployeeDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(payload: String) {
        // A payload that is malformed or does not match the envelope shape makes decodeFromString
        // throw, and the exception reaches the caller.
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(StoreJobEmployeeStatePayload.serializer()),
            payload
        )
        // Decoding only checks that the response parses; the data itself is discarded.
        envelope
            .data
    }
}
