/*
 * Serializable recovery-fee billing record with point amounts kept as strings; uncounted records
 * default to "0.00" charged and no balance.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RecoveryBilling(
    val businessDate: String,
    val policyVersion: Long,
    val ruleVersion: Int,
    val feePoints: String,
    val balancePoints: String? = null,
    val counted: Boolean = false,
    val chargedPoints: String = "0.00",
) {
    /**
     * The confirmation copies only the business date and both versions, never the point amounts.
     */
    fun confirmation(): RecoveryFeeConfirmation = RecoveryFeeConfirmation(
        businessDate = businessDate,
        policyVersion = policyVersion,
        ruleVersion = ruleVersion,
    )
}
