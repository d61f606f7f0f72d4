/*
 * Checks a response body by decoding it as an ApiEnvelope of CustomerDeliveryOrderInfo, and
 * produces no value.
 */
package com.zendalia.deviceinfo.data.network

class MoveCustomerDeliveryOrderDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the response body only to check it; the decoded data is discarded.
    override fun invoke(responseBody: String) {
        // A body that doesn't match throws here, and that exception is the only result.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDeliveryOrderInfo.serializer()),
            responseBody
        ).data
    }
}
