/*
 * Serializable payload pairing a ServicePointOrder with a reason text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding requires each.
 */
@Serializable
data class RechargeIssuePayload(
    val order: ServicePointOrder,
    val reason: String,
)
