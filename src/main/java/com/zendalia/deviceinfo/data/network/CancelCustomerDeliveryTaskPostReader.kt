/*
 * Checks a response body by decoding it and discarding the result, so only a failed decode has any
 * effect.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

// Validates that a response body decodes as a customer delivery task envelope.
internal class CancelCustomerDeliveryTaskPostReader(
    private val transport: EggApiTransport
) : (String) -> Unit {
    /**
     * Uses the transport's json instance; any decoding exception propagates to the caller.
     */
    override fun invoke(response: String) {
        with(transport) { json.decodeFromString<ApiEnvelope<CustomerDeliveryTaskPayload>>(response).data }
    }
}
