/*
 * Serializable recharge appeal body: order identifiers, amount as text, description and evidence
 * file keys.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class RechargeAppealRequest(
    val clientRequestId: String,
    val orderId: String,
    val orderRequestId: String,
    val amountYuan: String,
    val description: String,
    val fileKeys: List<String>,
)
