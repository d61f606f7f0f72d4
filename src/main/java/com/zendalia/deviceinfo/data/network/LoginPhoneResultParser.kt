/*
 * Decodes a response body as an envelope holding an OwnerLoginPhoneResult, using the transport's
 * JSON configuration.
 */
package com.zendalia.deviceinfo.data.network

class LoginPhoneResultParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        // Malformed or mismatched JSON makes decodeFromString throw to the caller.
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(OwnerLoginPhoneResult.serializer()),
            body
        )
        envelope.data
    }
}
