/*
 * Holds one recovery reason's text, status, points and maximum, serializable through
 * kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryReasonPayload(
    val title: String,
    val explanation: String,
    val status: String,
    val points: Int,
    val maximum: Int
)
