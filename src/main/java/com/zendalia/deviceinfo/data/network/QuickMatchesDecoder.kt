/*
 * Checks that a body decodes as an enveloped quick match page with the transport's shared Json;
 * decoding failures throw.
 */
package com.zendalia.deviceinfo.data.network

internal class QuickMatchesDecoder(
    private val transport: EggApiTransport,
) {
    // Parses the body as a quick match envelope; the decoded page is discarded.
    fun decode(body: String) {
        transport.json.decodeFromString<ApiEnvelope<QuickMatchPage>>(body).data
    }
}
