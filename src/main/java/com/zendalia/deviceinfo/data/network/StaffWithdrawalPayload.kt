/*
 * Holds one staff withdrawal record as a kotlinx-serializable value, with the amount and creation
 * time kept as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only reason and evidence have defaults, so decoding input without them still succeeds, while any
 * other missing field makes decoding fail.
 */
@Serializable
data class StaffWithdrawalPayload(
    val id: String,
    val userId: String,
    val clientRequestId: String,
    val amount: String,
    val bankLastFour: String,
    val state: String,
    val version: Long,
    val reason: String = "",
    val evidence: String = "",
    val createdAt: String,
)
