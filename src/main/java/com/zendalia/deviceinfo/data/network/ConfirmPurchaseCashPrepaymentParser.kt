/*
 * Validates a cash prepayment confirmation body by decoding it as an envelope, so malformed input
 * fails while a valid body yields nothing.
 */
package com.zendalia.deviceinfo.data.network

internal class ConfirmPurchaseCashPrepaymentParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    // Decodes the envelope only to validate the body; the payload itself is discarded.
    override fun invoke(body: String) {
        // A body that does not match the envelope shape throws here, reaching the caller.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseEmptyBoxReleaseResultPayload.serializer()),
            body,
        ).data
    }
}
