/*
 * Holds one serializable referral reward record, with point and cash amounts kept as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only reason has a default, so decoding succeeds when input omits it.
 */
@Serializable
data class ReferralRewardPayload(
    val id: String, val storeName: String, val customerCount: Long,
    val threshold: Int, val invitedPoints: String, val inviterPoints: String,
    val staffCash: String, val state: String, val reason: String = "", val version: Long
)
