/*
 * Serializable record pairing a file key with an optional URL.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * A missing url decodes as the empty string.
 */
@Serializable
data class RechargeEvidencePayload(
    val fileKey: String,
    val url: String = "",
)
