/*
 * Decodes a pending-selection preview envelope and discards the data, so only a malformed body has
 * an effect, by throwing.
 */
package com.zendalia.deviceinfo.data.network

private class PendingSelectionPreviewParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PendingSelectionPreviewPayload.serializer()),
            body,
        ).data
    }
}
