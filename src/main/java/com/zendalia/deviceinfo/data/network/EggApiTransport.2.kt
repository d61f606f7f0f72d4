/*
 * Classifies an API call as a business read: any GET, the customer task preflight POST, or a POST
 * to a pending assignment's query or transfer-preview path.
 */
package com.zendalia.deviceinfo.data.network

import java.util.UUID

internal fun isBusinessReadRequest(method: String, path: String): Boolean {
    if (method == "POST" && path == "/api/v1/store/customers/task-preflight") return true
    if (method == "GET") return true
    if (method != "POST" || !path.startsWith("/api/v1/pages/pending-assignments/")) {
        return false
    }
    val remainder = path.removePrefix("/api/v1/pages/pending-assignments/")
    val parts = remainder.split('/')
    if (parts.size != 2 || parts[1] !in setOf("query", "transfer-preview")) return false
    // The id must round-trip as canonical lowercase UUID text, so uppercase ids are rejected.
    return runCatching { UUID.fromString(parts[0]).toString() == parts[0] }.getOrDefault(false)
}

@JvmName("isBusinessReadMethod")
internal fun String.isBusinessReadRequest(path: String): Boolean = isBusinessReadRequest(this, path)
