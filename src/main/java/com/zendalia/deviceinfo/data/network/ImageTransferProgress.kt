/*
 * Sends image-transfer progress to one shared, volatile listener. `begin` returns an id that later
 * `update` and `end` calls reuse. `stage` maps request paths to status text.
 */
package com.zendalia.deviceinfo.data.network

import java.util.UUID

object ImageTransferProgress {
    /**
     * A null `text` marks an end event.
     */
    data class Event(val id: String, val text: String?, val begins: Boolean = false)
    @Volatile
    var listener: ((Event) -> Unit)? = null
    /**
     * The id is returned even when no listener is set.
     */
    fun begin(text: String) = UUID.randomUUID().toString().also { listener?.invoke(Event(it, text, true)) }
    fun update(id: String, text: String) { listener?.invoke(Event(id, text)) }
    fun end(id: String?) { id?.let { listener?.invoke(Event(it, null)) } }
    fun stage(path: String): String? = when {
        path.endsWith("/upload-authorizations") -> "正在准备图片上传…"
        // A `/confirm` path matches only with a file-like segment, e.g. `.../images/x/confirm`.
        path.endsWith("/confirm") && listOf("/files/", "/images/", "/identity-files/", "-evidence/", "/evidence/").any(path::contains) -> "正在校验图片…"
        else -> null
    }
}
