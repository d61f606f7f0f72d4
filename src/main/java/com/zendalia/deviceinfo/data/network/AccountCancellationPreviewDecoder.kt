/*
 * Checks that a body parses, via the transport's Json, as an ApiEnvelope of
 * AccountCancellationPreview.
 */
package com.zendalia.deviceinfo.data.network

internal class AccountCancellationPreviewDecoder(private val transport: EggApiTransport) {
    // Decodes the envelope so a malformed body fails here; the payload itself is not returned.
    operator fun invoke(bodyText: String) {
        // Decode errors propagate uncaught to the caller.
        transport.json.decodeFromString<ApiEnvelope<AccountCancellationPreview>>(bodyText)
            .data
    }
}
