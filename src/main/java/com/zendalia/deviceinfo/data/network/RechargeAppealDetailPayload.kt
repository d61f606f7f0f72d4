/*
 * Serializable holder for one recharge appeal's details, kept as strings, with its evidence files
 * nested as RechargeEvidencePayload entries for kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RechargeAppealDetailPayload(
    val clientRequestId: String,
    val orderId: String,
    val orderRequestId: String,
    val amountYuan: String,
    val description: String,
    val provider: String,
    val orderState: String,
    val points: String,
    val files: List<RechargeEvidencePayload>
)
