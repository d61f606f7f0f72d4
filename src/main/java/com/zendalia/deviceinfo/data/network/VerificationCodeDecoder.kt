/*
 * Checks that a body parses as a VerificationCodePayload envelope and discards the data, so a
 * malformed body makes invoke throw.
 */
package com.zendalia.deviceinfo.data.network

class VerificationCodeDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(VerificationCodePayload.serializer()),
            body,
        ).data
    }
}
