/*
 * Decodes a body as an envelope with a JSON object payload, throwing on malformed input and
 * discarding the data.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.json.JsonObject

internal class RespondCustomerChangePostCallback(
  private val transport: EggApiTransport,
) : (String) -> Unit {
  override fun invoke(body: String) {
    val decoded = transport.json.decodeFromString(ApiEnvelope.serializer(JsonObject.serializer()), body)
    decoded.data
  }
}
