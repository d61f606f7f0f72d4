/*
 * Checks a cancel-purchase response body by decoding it as an ApiEnvelope holding a
 * CustomerPurchaseTaskPayload.
 */
package com.zendalia.deviceinfo.data.network

class CancelCustomerPurchaseTaskParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    /**
     * Returns nothing; an exception thrown while decoding propagates to the caller.
     */
    override fun invoke(responseBody: String) {
        // Decoded only to validate the response body; the payload itself is not used.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(CustomerPurchaseTaskPayload.serializer()),
            responseBody
        ).data
    }
}
