/*
 * Decodes a raw body as an envelope of PurchaseEmptyBoxReleaseResultPayload and discards it, so a
 * malformed body throws here.
 */
package com.zendalia.deviceinfo.data.network

internal class ChangePurchasePrepaymentMethodBodyCallback(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(rawBody: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseEmptyBoxReleaseResultPayload.serializer()),
            rawBody
        ).data
    }
}
