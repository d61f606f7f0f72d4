/*
 * Parses a response body as an enveloped delivery work-item payload, returning nothing to the
 * caller.
 */
package com.zendalia.deviceinfo.data.network

class ConfirmDeliveryPaymentDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(responseBody: String) {
        // A body that does not decode throws here, and the decoded data is then discarded.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDeliveryWorkItemPayload.serializer()),
            responseBody,
        ).data
    }
}
