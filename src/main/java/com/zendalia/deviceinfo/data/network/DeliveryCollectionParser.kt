/*
 * Validates a delivery collection body by decoding it as an enveloped payload with the transport's
 * JSON settings; malformed input makes the decode throw.
 */
package com.zendalia.deviceinfo.data.network

internal class DeliveryCollectionParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the body to validate it; the payload itself is not returned.
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(DeliveryCollectionPayload.serializer()),
            body,
        ).data
    }
}
