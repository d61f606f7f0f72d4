/*
 * Decodes a body as an ApiEnvelope of PendingSelectionTransferPayload and discards the data, so
 * only decoding failures have any effect.
 */
package com.zendalia.deviceinfo.data.network

internal class PendingSelectionTransferParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<PendingSelectionTransferPayload>>(body).data
    }
}
