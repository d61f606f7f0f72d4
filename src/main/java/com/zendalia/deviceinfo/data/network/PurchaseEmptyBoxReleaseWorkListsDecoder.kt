/*
 * Parses a response body into an ApiEnvelope of PurchaseEmptyBoxReleaseWorkListPayload with the
 * transport's Json, exposed as a String-to-Unit function.
 */
package com.zendalia.deviceinfo.data.network

internal class PurchaseEmptyBoxReleaseWorkListsDecoder(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        val decoder = ApiEnvelope.serializer(PurchaseEmptyBoxReleaseWorkListPayload.serializer())
        // The decoded payload is read but not returned.
        transport.json.decodeFromString(decoder, body).data
    }
}
