/*
 * Parses a body as an envelope wrapping a page of staff withdrawal payloads, using the transport's
 * shared JSON setup.
 */
package com.zendalia.deviceinfo.data.network

class WithdrawalEnvelopeDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response envelope; the resulting page is not kept.
    override fun invoke(body: String) {
        // A malformed body throws here instead of returning.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(
                ServicePointPage.serializer(StaffWithdrawalPayload.serializer()),
            ),
            body,
        ).data
    }
}
