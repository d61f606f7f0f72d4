/*
 * Describes a published app build and its update requirements.
 */
package com.zendalia.deviceinfo.data

/**
 * If updatePriority is not given, it comes from forceUpdate: true gives HIGH and false gives LOW.
 */
data class PublishedAppRelease(
    val versionName: String,
    val buildNumber: Long,
    val minimumSupportedBuild: Long,
    val releaseNotes: String,
    val downloadUrl: String,
    val forceUpdate: Boolean,
    val publishedAt: String?,
    val updatePriority: String = if (forceUpdate) "HIGH" else "LOW"
)
