/*
 * Serializable request body that starts a realtime task, carrying its keys, request id, carried
 * box counts, cash amounts and optional starting location.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only carriedEmptyBoxes among the carried values has no default, so it must always be supplied,
 * while the nullable fields may be omitted.
 */
@Serializable
data class RealtimeTaskStartCommand(
    val businessProcessKey: String,
    val taskType: String,
    val clientRequestId: String,
    val carriedGoodsBoxes: Int? = null,
    val carriedChangeAmount: String? = null,
    val carriedEmptyBoxes: Int,
    val carriedCashAmount: String? = null,
    val initialLocation: TaskLocationSamplePayload? = null
)
