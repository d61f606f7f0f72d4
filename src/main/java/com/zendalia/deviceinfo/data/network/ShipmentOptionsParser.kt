/*
 * Checks a response body against the ApiEnvelope of ShipmentOptionsPayload shape, serving wherever
 * a String-to-Unit function is expected.
 */
package com.zendalia.deviceinfo.data.network

class ShipmentOptionsParser(private val transport: EggApiTransport) :
    (String) -> Unit {

    // Decodes the response body to validate it; the payload is read but not returned.
    override fun invoke(body: String) {
        // A malformed or mismatched body makes decodeFromString throw, which reaches the caller.
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(ShipmentOptionsPayload.serializer()),
                body,
            ).data
    }
}
