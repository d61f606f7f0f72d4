/*
 * Checks a body by decoding it as a work-item envelope and dropping the data; decoding errors
 * reach the caller.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

class CompleteCustomerDeliveryTaskParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json
            .decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(body)
            .data
    }
}
