/*
 * Decodes a deposit response body with the transport's Json into an envelope carrying a
 * receipt-result payload, then reads its data.
 */
package com.zendalia.deviceinfo.data.network

/** Decodes the envelope of a purchase-receipt deposit response and reads its data. */
internal class PurchaseReceiptDepositResponseHandler(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(bodyText: String) {
        // A body not matching the envelope shape makes decodeFromString throw, and the exception
        // leaves invoke.
        val envelope = transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()),
            bodyText,
        )
        envelope.data
    }
}
