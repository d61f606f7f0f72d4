/*
 * Supplies a body check that confirms a response decodes as a nearby-page envelope, using the
 * transport's JSON configuration.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.nearby.NearbyPage

// Validates that a body decodes as an envelope of a nearby page; the decoded value is discarded.
internal class NearbyPageEnvelopeDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(NearbyPage.serializer()), body).data
    }
}
