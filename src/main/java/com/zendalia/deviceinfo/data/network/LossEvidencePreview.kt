/*
 * Serializable holder pairing a preview url with its expiresIn number.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class LossEvidencePreview(
    val url: String,
    val expiresIn: Int,
)
