/*
 * Describes one recovery candidate exchanged as serialized data, with its match percentage,
 * expected boxes, reasons and whether it can be booked.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; missing last-delivery values become null.
 */
@Serializable
data class RecoveryCandidatePayload(
    val id: String,
    val customerId: String,
    val name: String,
    val stopId: String,
    val matchPercent: Int,
    val expectedBoxes: Int,
    val reasons: List<RecoveryReasonPayload>,
    val canBook: Boolean,
    val pendingTaskKey: String = "",
    val combination: String = "",
    val lastDeliveryTime: String? = null,
    val lastDeliveryBoxes: Int? = null
)
