/*
 * Decodes the payload and discards the result; an invalid body fails by throwing the decoder's
 * exception.
 */
package com.zendalia.deviceinfo.data.network

// Checks that a recovered response body decodes as a recovery analysis envelope.
internal class RecoveryPayloadParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(payload: String) {
        transport.json.decodeFromString<ApiEnvelope<RecoveryAnalysisPayload>>(payload).data
    }
}
