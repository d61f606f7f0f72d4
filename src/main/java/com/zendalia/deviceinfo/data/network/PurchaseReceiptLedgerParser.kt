/*
 * Decodes a body as an ApiEnvelope of PurchaseReceiptPaymentLedgerPayload and discards the result,
 * so it only checks the body by throwing on malformed input.
 */
package com.zendalia.deviceinfo.data.network

class PurchaseReceiptLedgerParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptPaymentLedgerPayload.serializer()),
            body,
        ).data
    }
}
