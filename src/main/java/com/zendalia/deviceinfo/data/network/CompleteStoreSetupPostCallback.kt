/*
 * Decodes a body as a bootstrap envelope, throwing if parsing fails; the decoded payload is
 * discarded.
 */
package com.zendalia.deviceinfo.data.network

internal class CompleteStoreSetupPostCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        with(transport) {
            json.decodeFromString(ApiEnvelope.serializer(BootstrapPayload.serializer()), body).data
        }
    }
}
