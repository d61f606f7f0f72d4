/*
 * Checks a response body by decoding its enveloped payload and discarding it, so decoding failures
 * reach the caller.
 */
package com.zendalia.deviceinfo.data.network

internal class CancelPurchasePrepaymentResponseParser(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseEmptyBoxReleaseResultPayload.serializer()),
            body
        ).data
    }
}
