/*
 * Decodes the string as a customer delivery work item envelope and drops the result, so only a
 * failed decode has any effect.
 */
package com.zendalia.deviceinfo.data.network

private class AddCustomerDeliveryReturnRefundPostLambda(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
            it
        ).data
    }
}
