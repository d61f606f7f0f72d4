/*
 * Serves as a body check. A body that fails to decode as an ApiEnvelope of
 * StoreActivityPagePayload makes decodeFromString throw; a valid body returns Unit.
 */
package com.zendalia.deviceinfo.data.network

internal class EggApiClientStoreActivityPageExecute(
    private val transport: EggApiTransport
) : (String) -> Unit {
    // Decodes the body only to check it; the payload is discarded.
    override fun invoke(body: String) {
        transport.json
            .decodeFromString(
                ApiEnvelope.serializer(StoreActivityPagePayload.serializer()),
                body
            )
            .data
    }
}
