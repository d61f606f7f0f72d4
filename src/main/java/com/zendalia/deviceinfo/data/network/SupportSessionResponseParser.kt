/*
 * Acts as a string callback that validates support session response payloads.
 */
package com.zendalia.deviceinfo.data.network

internal class SupportSessionResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the support session envelope; the data itself is not kept.
    override fun invoke(payload: String) {
        // A malformed payload throws here, failing the caller's callback.
        transport.json.decodeFromString(ApiEnvelope.serializer(SupportSessionPayload.serializer()), payload).data
    }
}
