/*
 * Decodes a response body as an API envelope and returns just its JSON object data.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonObject

internal fun decodeSessionBody(transport: EggApiTransport, body: String): JsonObject =
    transport.json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), body).data
