/*
 * Checks that a store retail response decodes as an envelope of StoreRetailPayload using the
 * transport's shared Json; malformed input makes decodeFromString throw.
 */
package com.zendalia.deviceinfo.data.network

class StoreRetailEnvelopeParser(
    private val transport: EggApiTransport
) {
    // Decodes the response envelope; the payload itself is not returned.
    operator fun invoke(response: String) {
        val json = transport.json
        json.decodeFromString(
            ApiEnvelope.serializer(StoreRetailPayload.serializer()),
            response
        ).data
    }
}
