/*
 * Defines the serializable request body for a recovery analysis call.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The confirmation field defaults to null and may be omitted.
 */
@Serializable
data class RecoveryAnalysisRequest(
    val clientRequestId: String,
    val actual: RecoveryAmountsPayload,
    val confirmation: RecoveryFeeConfirmation? = null,
)
