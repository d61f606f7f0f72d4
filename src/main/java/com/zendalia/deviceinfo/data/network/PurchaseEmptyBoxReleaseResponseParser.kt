/*
 * Checks a purchase empty-box release response body by decoding it with the transport's JSON
 * settings and returns nothing to the caller.
 */
package com.zendalia.deviceinfo.data.network

internal class TransportPurchaseEmptyBoxReleaseResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the response envelope; the payload itself is discarded.
    override fun invoke(responseBody: String) {
        // Any decoding error propagates to the caller.
        transport.json.decodeFromString<ApiEnvelope<PurchaseEmptyBoxReleaseResultPayload>>(responseBody).data
    }
}
