/*
 * Decodes a delivery work-item envelope only to check the body, discards the payload, and lets
 * decode exceptions propagate.
 */
package com.zendalia.deviceinfo.data.network

internal class ReviewReviseDeliveryPayloadReader(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()), body).data
    }
}
