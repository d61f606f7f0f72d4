/*
 * Decodes a body as a LossEvidencePreview envelope and discards the result, so only malformed
 * input has an effect.
 */
package com.zendalia.deviceinfo.data.network

internal class LossEvidencePreviewCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
        override fun invoke(it: String) {
            transport.json.decodeFromString(ApiEnvelope.serializer(LossEvidencePreview.serializer()), it).data
        }
}
