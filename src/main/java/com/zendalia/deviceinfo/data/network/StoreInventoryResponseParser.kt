/*
 * Checks an inventory response body by decoding it with the transport's shared JSON settings and
 * dropping the result, so a malformed body surfaces as a thrown decoding exception to the caller.
 */
package com.zendalia.deviceinfo.data.network

class StoreInventoryResponseParser(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    // Decodes the inventory envelope from the body; the payload is not returned.
    override operator fun invoke(body: String) {
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(StoreCurrentInventoryPayload.serializer()),
                body,
            )
            .data
    }
}
