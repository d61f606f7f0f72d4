/*
 * Parses a response body as an ApiEnvelope of OnlineRequestResolution using the transport's shared
 * Json settings, and returns nothing.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.data.OnlineRequestResolution

internal class DecodeOnlineResolution(
    private val transport: EggApiTransport
) : (String) -> Unit {
    /**
     * A malformed body shows up only as an exception thrown by the decode.
     */
    override fun invoke(body: String) {
        // Decodes the envelope and reads its payload; the result is discarded.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(OnlineRequestResolution.serializer()),
            body
        ).data
    }
}
