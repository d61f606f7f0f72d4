/*
 * Decodes a body as a payment-interlock envelope and discards the data, so only a decode exception
 * signals failure.
 */
package com.zendalia.deviceinfo.data.network

class PaymentInterlockResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json
            .decodeFromString<ApiEnvelope<PaymentInterlockPayload>>(body)
            .data
    }
}
