/*
 * Called with a raw body string, it throws unless the body decodes as an AuthPayload envelope.
 */
package com.zendalia.deviceinfo.data.network

internal class RegisterResponseHandler(private val transport: EggApiTransport) :
    (String) -> Unit {
    // Decodes the body only to verify it is a well-formed auth envelope.
    override fun invoke(response: String) {
        transport.json.decodeFromString<ApiEnvelope<AuthPayload>>(response).data
    }
}
