/*
 * Serializable remark whose sourceId, when present, decides its target and marks it shared.
 */
package com.zendalia.deviceinfo.data

import kotlinx.serialization.Serializable

@Serializable
data class CommonRemark(
    val id: String,
    val sourceId: String? = null,
    val text: String,
    val version: Long
) {
    /**
     * With sourceId null, targetId falls back to id.
     */
    val targetId: String get() = sourceId ?: id
    val shared: Boolean get() = sourceId != null
}
