/*
 * Decodes a body as an AuthPayload envelope and discards it, so malformed bodies throw.
 */
package com.zendalia.deviceinfo.data.network

class LoginPasswordDecodeLambda(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) { transport.json.decodeFromString(ApiEnvelope.serializer(AuthPayload.serializer()), body).data }
}
