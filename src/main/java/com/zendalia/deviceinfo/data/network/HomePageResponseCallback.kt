/*
 * Decodes a home page body as an ApiEnvelope of JsonObject and discards the data, so malformed
 * bodies throw.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonObject

internal class HomePageResponseCallback(
    private val transport: EggApiTransport,
) : (String) -> Unit {
    override fun invoke(body: String) {
        transport.json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), body).data
    }
}
