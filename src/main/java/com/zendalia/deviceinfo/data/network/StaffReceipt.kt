/*
 * Holds one collected payment as a serializable record, along with its DeliveryCombinedPayment
 * parts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Amount and collectedAt are kept as unparsed strings.
 */
@Serializable
data class StaffReceipt(
    val id: String,
    val customerName: String,
    val amount: String,
    val duringTrip: Boolean,
    val collectedAt: String,
    val parts: List<DeliveryCombinedPayment>,
    val collectorId: String,
    val employeeName: String,
)
