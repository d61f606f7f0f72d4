/*
 * Serializable command giving a task's new status, progress and expected version, plus optional
 * cancellation and preparation details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The null defaults let input leave out the last two fields.
 */
@Serializable
data class RealtimeTaskUpdateCommand(
    val taskKey: String,
    val status: String,
    val progress: Int,
    val expectedVersion: Long,
    val cancellationReason: String? = null,
    val preparation: RealtimeTaskPreparationUpdateCommand? = null,
)
