/*
 * Checks a raw response body by decoding it with the transport's Json as a delivery work-item
 * envelope; a malformed body makes invoke throw, and nothing is returned.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.Json

class ChangeCustomerDeliveryPaymentMethodDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(rawBody: String) {
        // Decodes the response envelope to validate the body; the payload itself is not used.
        val json: Json = transport.json
        json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(rawBody).data
    }
}
