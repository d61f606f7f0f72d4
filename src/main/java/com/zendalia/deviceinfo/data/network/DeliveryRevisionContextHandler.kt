/*
 * Decodes a body as a completion-context envelope and discards the data; only decode errors
 * escape.
 */
package com.zendalia.deviceinfo.data.network

internal class DeliveryRevisionContextHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<DeliveryCompletionContextPayload>>(body).data
    }
}
