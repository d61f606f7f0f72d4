/*
 * Validates a confirm-loss response body by parsing it with the transport's shared JSON
 * configuration.
 */
package com.zendalia.deviceinfo.data.network

internal class ConfirmLossEvidenceDecoder(
    private val transport: EggApiTransport,
) {
    // Decodes the envelope only to validate the response; the payload is not used.
    operator fun invoke(responseBody: String) {
        // Mismatched or malformed bodies make decodeFromString throw, and the exception reaches
        // the caller.
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()),
                responseBody,
            )
            .data
    }
}
