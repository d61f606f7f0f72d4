/*
 * Wraps bootstrap decoding as a string callback that throws on an invalid body and discards the
 * decoded data.
 */
package com.zendalia.deviceinfo.data.network

// Validates that a response body decodes as a bootstrap envelope.
class EggApiCoreClientBootstrapCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(BootstrapPayload.serializer()),
            body,
        ).data
    }
}
