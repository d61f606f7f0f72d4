/*
 * Parses a customer purchase task response body into an envelope that wraps the task payload,
 * using the JSON configuration shared by the transport.
 */
package com.zendalia.deviceinfo.data.network

class CustomerPurchaseTaskDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the envelope only to validate the body; the payload itself is not returned.
    override fun invoke(responseBody: String) {
        // Decoding errors are not caught here, so a body that does not fit the envelope makes
        // invoke throw to its caller.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerPurchaseTaskPayload.serializer()),
            responseBody
        ).data
    }
}
