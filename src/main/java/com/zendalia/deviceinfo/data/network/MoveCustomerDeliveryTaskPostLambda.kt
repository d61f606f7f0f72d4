/*
 * Provides a body callback that only checks that a customer delivery-task response decodes as an
 * envelope, letting decode errors propagate.
 */
package com.zendalia.deviceinfo.data.network

private class MoveCustomerDeliveryTaskPostLambda(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Only validates that the body parses as an envelope; the payload is discarded.
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDeliveryTaskPayload.serializer()),
            body,
        ).data
    }
}
