/*
 * Holds a release-check result for one platform and build, with update flags and an optional
 * latest release.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, only latest may be missing, and it then defaults to null.
 */
@Serializable
data class AppReleaseCheckPayload(
    val platform: String,
    val currentBuildNumber: Long,
    val latest: AppReleasePayload? = null,
    val updateAvailable: Boolean,
    val updateRequired: Boolean,
)
