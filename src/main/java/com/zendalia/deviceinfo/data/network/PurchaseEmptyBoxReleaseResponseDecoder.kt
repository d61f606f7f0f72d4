/*
 * Checks a purchase-empty-box-release response by decoding it into an ApiEnvelope with the
 * transport's Json, so a malformed payload throws a serialization exception and a valid one
 * returns nothing.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.decodeFromString

class PurchaseEmptyBoxReleaseResponseDecoder(
    private val transport: EggApiTransport,
) {
    // Only checks that the response decodes; the payload itself is discarded.
    operator fun invoke(payload: String) {
        transport.json.decodeFromString<ApiEnvelope<PurchaseEmptyBoxReleaseResultPayload>>(payload).data
    }
}
