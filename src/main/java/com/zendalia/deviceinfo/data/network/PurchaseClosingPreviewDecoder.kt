/*
 * Parses a body as the closing preview envelope and drops the data, so a call only proves the body
 * decodes.
 */
package com.zendalia.deviceinfo.data.network

/** Decodes the purchase closing preview envelope ([ApiEnvelope] of [PurchaseClosingPreviewPayload]), discarding the result. */
internal class PurchaseClosingPreviewDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // A malformed body makes decodeFromString throw, the only visible outcome.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseClosingPreviewPayload.serializer()),
            body,
        ).data
    }
}
