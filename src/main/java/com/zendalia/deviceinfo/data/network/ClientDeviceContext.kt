/*
 * Adds a header describing the client device, only to support-related requests.
 * attachSupportDeviceContext builds the request so far and asks needsSupportDeviceContext whether
 * it qualifies. Only then does it call the provider, encode the payload as JSON, then Base64url
 * without padding, and set the header. Any exception along the way leaves the header off.
 */
package com.zendalia.deviceinfo.data.network

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Request
import okio.Buffer
import kotlin.text.Charsets

/**
 * encodeDefaults makes fields left at their default, such as schemaVersion, still appear in the
 * JSON.
 */
private val deviceContextJson = Json { encodeDefaults = true }

fun attachSupportDeviceContext(
    builder: Request.Builder,
    provider: (() -> ClientDeviceContextPayload)?,
) {
    if (provider == null) return
    if (!needsSupportDeviceContext(builder.build())) return
    val encoded = runCatching {
        val payload = provider()
        val json = deviceContextJson.encodeToString(
            ClientDeviceContextPayload.serializer(),
            payload,
        )
        Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray(Charsets.UTF_8))
    }.getOrNull()?.takeIf { it.length <= 4096 }
    if (encoded != null) {
        builder.header("X-Client-Device-Context", encoded)
    }
}

@JvmName("attachSupportDeviceContextTo")
fun Request.Builder.attachSupportDeviceContext(provider: (() -> ClientDeviceContextPayload)?) =
    attachSupportDeviceContext(this, provider)

fun needsSupportDeviceContext(request: Request): Boolean {
    val path = request.url.encodedPath
    if (path == "/api/v1/help-requests") return true
    if (
        path.startsWith("/api/v1/help-requests/") ||
        path.startsWith("/api/v1/support/") ||
        path == "/api/v1/account-cancellations/support"
    ) return true
    if (path !in setOf(
            "/api/v1/auth/verification-codes",
            "/api/v1/auth/verification-codes/validate",
        )
    ) return false
    // Verification-code requests only qualify when their JSON body has purpose "SUPPORT".
    return runCatching {
        // A missing or empty body leaves the buffer empty, which fails to parse and so yields
        // false.
        val buffer = Buffer()
        request.body?.writeTo(buffer)
        deviceContextJson
            .parseToJsonElement(buffer.readUtf8())
            .jsonObject["purpose"]
            ?.jsonPrimitive
            ?.content == "SUPPORT"
    }.getOrDefault(false)
}
