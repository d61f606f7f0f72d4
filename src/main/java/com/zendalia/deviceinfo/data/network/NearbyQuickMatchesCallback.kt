/*
 * Decodes a body as an enveloped QuickMatchPage, so a malformed payload throws to the caller and
 * nothing is stored.
 */
package com.zendalia.deviceinfo.data.network

internal class NearbyQuickMatchesCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(QuickMatchPage.serializer()),
            body
        )
        // Decoding only validates the payload; the data itself is not used here.
        envelope.data
    }
}
