/*
 * Decodes a body into the purchase receipt envelope only so that it throws when the body does not
 * match.
 */
package com.zendalia.deviceinfo.data.network

private class PurchaseReceiptBodyParser(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()), body,
        ).data
    }
}
