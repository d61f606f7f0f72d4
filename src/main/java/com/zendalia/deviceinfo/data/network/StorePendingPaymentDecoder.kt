/*
 * Validates a pending-payment response body by decoding it as an envelope with a settlement
 * payload; malformed JSON makes the decode throw, failing the caller.
 */
package com.zendalia.deviceinfo.data.network

internal class StorePendingPaymentDecoder(
    private val transport: EggApiTransport,
) : (@JvmSuppressWildcards String) -> Unit {
    override operator fun invoke(responseBody: String) {
        // Decoding only checks that the body is a valid envelope; the payload is not used.
        val json = transport.json
        json.decodeFromString(
            ApiEnvelope.serializer(StorePendingPaymentSettlementPayload.serializer()),
            responseBody,
        ).data
    }
}
