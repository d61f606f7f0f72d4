/*
 * Checks that response text decodes, using the transport's Json, as an ApiEnvelope of
 * StoreRealtimeSnapshotPayload; if decoding fails, invoke throws instead of returning.
 */
package com.zendalia.deviceinfo.data.network

internal class StoreRealtimeSnapshotParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the envelope only to validate the response; the payload is not kept.
    override fun invoke(rawResponseText: String) {
        transport.json.decodeFromString<ApiEnvelope<StoreRealtimeSnapshotPayload>>(rawResponseText).data
    }
}
