/*
 * Callable that checks a response body against the envelope shape using the transport's JSON
 * settings.
 */
package com.zendalia.deviceinfo.data.network

internal class CustomerDeliveryDepositDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response envelope to validate it; the payload itself is discarded.
    override fun invoke(body: String) {
        // Malformed bodies surface as a thrown decoding exception.
        transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(body).data
    }
}
