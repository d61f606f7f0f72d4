/*
 * Decodes a purchase receipt response body as an envelope around the result payload, using the
 * transport's JSON settings.
 */
package com.zendalia.deviceinfo.data.network

internal class PurchaseReceiptResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override operator fun invoke(body: String) {
        // A body that fails to decode throws to the caller, and the decoded data is read but not
        // returned.
        transport.json.decodeFromString(
            ApiEnvelope.serializer(PurchaseReceiptResultPayload.serializer()),
            body,
        ).data
    }
}
