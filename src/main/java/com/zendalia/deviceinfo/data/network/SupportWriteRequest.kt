/*
 * Serializable support write body; title and expectedVersion default to empty and zero when not
 * supplied.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class SupportWriteRequest(
    val requestKey: String,
    val messageId: String,
    val title: String = "",
    val content: String,
    val expectedVersion: Long = 0,
)
