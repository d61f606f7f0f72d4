/*
 * Describes one app release as serializable data, including the oldest supported build and whether
 * updating is mandatory.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When updatePriority is absent from input, it follows forceUpdate: forceUpdate true gives HIGH,
 * false gives LOW.
 */
@Serializable
data class AppReleasePayload(
    val platform: String,
    val versionName: String,
    val buildNumber: Long,
    val minimumSupportedBuild: Long,
    val releaseNotes: String,
    val downloadUrl: String,
    val forceUpdate: Boolean,
    val publishedAt: String? = null,
    val updatePriority: String = if (forceUpdate) "HIGH" else "LOW",
)
