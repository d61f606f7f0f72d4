/*
 * Parses a purchase-history response body with the transport's JSON settings, so a malformed body
 * fails by throwing.
 */
package com.zendalia.deviceinfo.data.network

class CustomerPurchaseHistoryDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {

    /**
     * The getter rereads transport.json on every access.
     */
    private val json get() = transport.json

    // Decodes the response body as a purchase-history envelope; the decoded data is not kept.
    override fun invoke(body: String) {
        json.decodeFromString<ApiEnvelope<CustomerPurchaseHistoryPayload>>(body).data
    }
}
