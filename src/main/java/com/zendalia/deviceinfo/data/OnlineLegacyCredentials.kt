/*
 * Returns the receiptToken of a JSON-object credential when it is a non-blank string. Non-JSON,
 * unparsable or token-less input comes back unchanged.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun minimalCancellationCredential(value: String): String {
  if (!value.startsWith("{")) {
    return value
  }
  val json = runCatching {
    Json.parseToJsonElement(value) as? JsonObject
  }.getOrNull()
  return (json?.get("receiptToken") as? JsonPrimitive)
    ?.content
    ?.takeIf { it.isNotBlank() } ?: value
}
