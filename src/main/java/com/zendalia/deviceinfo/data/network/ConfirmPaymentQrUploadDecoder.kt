/*
 * Checks that a response body decodes as an ApiEnvelope of StoreFilePayload.
 */
package com.zendalia.deviceinfo.data.network

internal class ConfirmPaymentQrUploadDecoder(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the body only to check it; the payload itself is not used.
    override fun invoke(rawBody: String) {
        // Mismatched JSON makes decodeFromString throw to the caller.
        transport.json.decodeFromString(ApiEnvelope.serializer(StoreFilePayload.serializer()), rawBody).data
    }
}
