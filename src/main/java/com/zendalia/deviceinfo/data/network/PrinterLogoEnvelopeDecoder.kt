/*
 * Validates a printer-logo recovery response body by decoding it as an envelope of recharge
 * evidence file data.
 */
package com.zendalia.deviceinfo.data.network

/**
 * Decodes a printer-logo recovery response body as an [ApiEnvelope] of
 * [RechargeEvidenceFilePayload]; the decoded data itself is discarded.
 */
internal class PrinterLogoEnvelopeDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // Callers learn only whether decoding succeeded or threw an error, since the decoded value
        // is never returned.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()),
            body,
        ).data
    }
}
