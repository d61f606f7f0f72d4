/*
 * Decodes a store popup message envelope from a string body and discards the payload, so malformed
 * bodies throw.
 */
package com.zendalia.deviceinfo.data.network

internal class StorePopupMessageCallback(
    private val transport: EggApiTransport
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(
            ApiEnvelope.serializer(StorePopupMessagePayload.serializer()),
            body
        ).data
    }
}
