/*
 * Parses a raw response body as an envelope holding a TrackingAck with the transport's shared Json
 * settings; decoding errors propagate to the caller.
 */
package com.zendalia.deviceinfo.data.network

import com.zendalia.deviceinfo.tracking.TrackingAck

class TelemetryAckDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(rawBody: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(TrackingAck.serializer()), rawBody).data
    }
}
