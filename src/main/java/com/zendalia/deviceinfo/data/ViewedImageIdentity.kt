/*
 * Drops the e and token query parameters from a URL, but only when both are present, so links that
 * differ only in those share one identity.
 */
package com.zendalia.deviceinfo.data

import java.net.URI

internal fun viewedImageIdentity(value: String): String {
    val uri = runCatching { URI(value) }.getOrNull() ?: return value
    val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotBlank() }
    // A URI that cannot be parsed, or one lacking either parameter, comes back unchanged.
    if (query.none { it.startsWith("e=") } || query.none { it.startsWith("token=") }) return value
    val staticQuery = query
        .filterNot { it.startsWith("e=") || it.startsWith("token=") }
        .joinToString("&")
    val base = value.substringBefore('?').substringBefore('#')
    val queryText = if (staticQuery.isEmpty()) "" else "?$staticQuery"
    return base + queryText + uri.rawFragment?.let { "#$it" }.orEmpty()
}
