/*
 * Decodes a body as a public assistance envelope; because it returns Unit, its only effect is
 * whether decoding throws.
 */
package com.zendalia.deviceinfo.data.network

internal class PublicAssistanceStateCallback(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.run { json.decodeFromString(ApiEnvelope.serializer(PublicAssistancePagePayload.serializer()), body).data }
    }
}
