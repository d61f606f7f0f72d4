/*
 * Holds one tutorial entry as a kotlinx-serializable data record; optional fields fall back to
 * their defaults when missing from the input.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When videoVersion is absent it takes the value of version, so the two stay equal unless the
 * input gives videoVersion separately.
 */
@Serializable
data class TutorialItem(
    val tutorialKey: String,
    val title: String,
    val audiences: List<String>,
    val content: String = "",
    val videoUrl: String = "",
    val snippet: String = "",
    val status: String,
    val version: Long,
    val videoVersion: Long = version,
    val completed: Boolean = false,
    val completedAt: String? = null,
)
