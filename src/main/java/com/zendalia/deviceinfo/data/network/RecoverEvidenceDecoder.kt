/*
 * Decodes a response body as an enveloped evidence file payload with the transport's JSON
 * settings; a malformed body throws, and the decoded data is dropped.
 */
package com.zendalia.deviceinfo.data.network

internal class RecoverEvidenceDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(rawBody: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(RechargeEvidenceFilePayload.serializer()),
            rawBody,
        ).data
    }
}
