package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding fails if userId, storeId, memberRole or cash is missing, while absent code,
 * withdrawalReady or rules take their defaults.
 */
@Serializable
data class ReferralCenterPayload(
    val code: String = "",
    val userId: String,
    val storeId: String,
    val memberRole: String,
    val cash: ReferralCashPayload,
    val withdrawalReady: Boolean = false,
    val rules: List<String> = emptyList()
)
