/*
 * Checks a raw response body against the envelope shape using the transport's shared Json
 * settings, and returns nothing.
 */
package com.zendalia.deviceinfo.data.network

internal class ConfirmDeliveryCollectionDecoder(
    private val transport: EggApiTransport
) {
    // Decodes the envelope so a malformed body fails; the payload itself is not used.
    operator fun invoke(rawJson: String) {
        // Parse errors reach the caller as exceptions.
        transport.json.decodeFromString(ApiEnvelope.serializer(DeliveryCollectionPayload.serializer()), rawJson).data
    }
}
