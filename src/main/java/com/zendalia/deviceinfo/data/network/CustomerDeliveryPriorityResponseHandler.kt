/*
 * Serves as a callback that decodes a response body into an enveloped delivery task payload.
 */
package com.zendalia.deviceinfo.data.network

internal class CustomerDeliveryPriorityResponseHandler(
    private val transport: EggApiTransport
) : (String) -> Unit {
    /**
     * A body that fails decoding throws here.
     */
    override fun invoke(bodyString: String) {
        // The envelope is parsed, but its payload is not used.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerDeliveryTaskPayload.serializer()),
            bodyString
        ).data
    }
}
