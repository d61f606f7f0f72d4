/*
 * Parses a success body as a bootstrap envelope and drops the result, so only parse failures
 * surface.
 */
package com.zendalia.deviceinfo.data.network

internal class ActivateStoreDecodeBootstrap(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(text: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(BootstrapPayload.serializer()),
            text,
        ).data
    }
}
