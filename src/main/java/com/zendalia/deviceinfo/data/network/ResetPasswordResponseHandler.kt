/*
 * Decodes a body as a password-reset envelope and discards the result, so only a decoding failure
 * has any effect.
 */
package com.zendalia.deviceinfo.data.network

private class ResetPasswordResponseHandler(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(it: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(PasswordResetPayload.serializer()), it).data
    }
}
