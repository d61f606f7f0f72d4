/*
 * Holds referral cash amounts as decimal strings, plus a version number, for
 * kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to "0.00" and version 0, so partial JSON still parses.
 */
@Serializable
data class ReferralCashPayload(
    val available: String = "0.00",
    val frozen: String = "0.00",
    val paid: String = "0.00",
    val earned: String = "0.00",
    val version: Long = 0L
)
