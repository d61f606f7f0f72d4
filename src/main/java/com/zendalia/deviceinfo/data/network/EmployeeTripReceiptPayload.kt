/*
 * Serializable record of a customer payment, with its amount kept as text and split into parts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeTripReceiptPayload(
    val id: String,
    val customerName: String,
    val amount: String,
    val duringTrip: Boolean,
    val collectedAt: String,
    val parts: List<DeliveryCombinedPayment>
)
