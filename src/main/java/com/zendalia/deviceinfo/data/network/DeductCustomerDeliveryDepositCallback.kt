/*
 * Decodes the body as a delivery work-item envelope and discards the data, so only malformed JSON
 * has any effect.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

internal class DeductCustomerDeliveryDepositCallback(private val transport: EggApiTransport) : (String) -> Unit {
    override fun invoke(bodyJson: String) {
        transport.json.decodeFromString<ApiEnvelope<CustomerDeliveryWorkItemPayload>>(bodyJson).data
    }
}
