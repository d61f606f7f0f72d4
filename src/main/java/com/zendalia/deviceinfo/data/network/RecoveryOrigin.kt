/*
 * Serializable pair of analysis and candidate ids; neither has a default, so decoding fails if
 * either is missing.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryOrigin(
    val analysisId: String,
    val candidateId: String,
)
