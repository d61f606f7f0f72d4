/*
 * Parses a raw response body with the shared transport's JSON settings as an envelope wrapping a
 * tracking page.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.tracking.TrackingPage

class TrackingPageResponseDecoder(
    private val transport: EggApiTransport,
) {
    // Decodes the envelope and reads its payload; the result is not passed on.
    operator fun invoke(responseBody: String) {
        // A body that does not match the envelope shape makes decoding throw, so invoke fails.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(TrackingPage.serializer()),
            responseBody,
        ).data
    }
}
