/*
 * Validates a raw recovery-analysis response body with the transport's shared JSON configuration,
 * so malformed bodies throw during decoding.
 */
package com.zendalia.deviceinfo.data.network

internal class AnalyzeRecoveryDecoder(
    private val transport: EggApiTransport,
) {
    // Decodes the body into the envelope; the payload itself is not returned.
    operator fun invoke(rawBody: String) {
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(RecoveryAnalysisPayload.serializer()),
                rawBody,
            )
            .data
    }
}
