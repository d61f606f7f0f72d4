/*
 * Serializable recovery fee confirmation; when decoded input omits points, it takes the text
 * default "2.00" rather than a number.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryFeeConfirmation(
    val businessDate: String,
    val policyVersion: Long,
    val ruleVersion: Int,
    val points: String = "2.00",
)
