/*
 * Supports replaying online requests after recovery. A method-and-path table decides which calls
 * count as business mutations. A key-order-independent SHA-256 digest identifies a payload apart
 * from its top-level client id. A recovered response is rewritten to carry the caller's id, and a
 * response body is checked for non-null data.
 */
package com.zendalia.deviceinfo.data

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.UUID

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Replaces every "clientRequestId" equal to the original id with the caller's id, recursively.
fun correlateRecoveredResponse(
    value: JsonElement,
    original: String,
    caller: String,
): JsonElement = when (value) {
    is JsonObject -> JsonObject(
        value.mapValues { (k, v) ->
            if (k == "clientRequestId" && v is JsonPrimitive && v.content == original)
                // Only the matching primitive is replaced; every other value, including a
                // non-matching clientRequestId, is recursed into.
                JsonPrimitive(caller)
            else
                correlateRecoveredResponse(v, original, caller)
        },
    )
    is JsonArray -> JsonArray(value.map { correlateRecoveredResponse(it, original, caller) })
    else -> value
}

/**
 * Rules run top to bottom and the first match wins. POST /api/v1/store/service-points/orders is
 * true before the service-points exclusion is reached, and a GET on /api/v1/store/x falls to the
 * method check and is false.
 */
fun onlineBusinessMutation(method: String, path: String): Boolean = when {
    method == "PUT" && path.startsWith("/api/v1/store/tutorials/") && path.endsWith("/completion") -> false
    path == "/api/v1/store/customers/task-preflight" -> false
    path.startsWith("/api/v1/pages/pending-assignments/") -> {
        val parts = path.removePrefix("/api/v1/pages/pending-assignments/").split('/')
        // The id must survive a UUID round trip unchanged, so an uppercase id fails because
        // toString yields lowercase. A third segment makes parts.size 3 and the result false.
        method == "POST" && parts.size == 2 && parts[1] == "transfer" &&
            runCatching { UUID.fromString(parts[0]).toString() == parts[0] }.getOrDefault(false)
    }
    path == "/api/v1/store/purchase-payment-lock" ||
        (path.startsWith("/api/v1/store/pending-payments/") && path.endsWith("/information")) -> false
    method == "POST" && path in setOf("/api/v1/store/service-points/orders", "/api/v1/referrals/withdrawals") -> true
    method !in setOf("POST", "PUT", "PATCH", "DELETE") -> false
    path.startsWith("/api/v1/store/service-points") ||
        path.endsWith("/locations") ||
        path.endsWith("/telemetry") ||
        path.endsWith("/recovery-analyses") -> false
    path.startsWith("/api/v1/store/") ||
        path.startsWith("/api/v1/help-requests") ||
        path == "/api/v1/onboarding/store" -> true
    else -> false
}

// SHA-256 hex of the key-sorted payload, ignoring a top-level "clientRequestId".
@Throws(NoSuchAlgorithmException::class)
fun payloadDigest(payload: JsonElement): String {
    // Only the outer clientRequestId is dropped; nested ones still change the digest.
    val business = if (payload is JsonObject) JsonObject(payload - "clientRequestId") else payload
    val canonical = canonicalPayload(business).toString().toByteArray(Charsets.UTF_8)
    return MessageDigest.getInstance("SHA-256").digest(canonical).joinToString("") { "%02x".format(it) }
}

/**
 * Keys are sorted at every depth so {"b":1,"a":2} and {"a":2,"b":1} hash alike; array order is
 * kept.
 */
private fun canonicalPayload(value: JsonElement): JsonElement = when (value) {
    is JsonObject -> JsonObject(value.toSortedMap().mapValues { canonicalPayload(it.value) })
    is JsonArray -> JsonArray(value.map(::canonicalPayload))
    else -> value
}

fun validateMutationEnvelope(body: String) {
    // Malformed JSON throws from the parser; a non-object body, or missing or null data, fails the
    // require with IllegalArgumentException.
    val data = (Json.parseToJsonElement(body) as? JsonObject)?.get("data")
    require(data != null && data !is JsonNull) { "业务响应信封不完整" }
}
