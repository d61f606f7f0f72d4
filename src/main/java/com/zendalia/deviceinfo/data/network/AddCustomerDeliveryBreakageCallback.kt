/*
 * Decodes a success body as a customer delivery work item envelope and discards the result, so a
 * malformed body surfaces only as a thrown exception.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

class AddCustomerDeliveryBreakageCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(body).data
    }
}
