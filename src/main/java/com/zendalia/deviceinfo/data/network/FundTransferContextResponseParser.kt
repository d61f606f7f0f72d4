/*
 * Acts as a string callback that throws when a body is not a fund transfer context envelope,
 * discarding the decoded data.
 */
package com.zendalia.deviceinfo.data.network

internal class FundTransferContextResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the body only to verify that it parses as a fund transfer context envelope.
    override fun invoke(responseBody: String) {
        transport.json
            .decodeFromString(ApiEnvelope.serializer(FundTransferContextPayload.serializer()), responseBody)
            .data
    }
}
