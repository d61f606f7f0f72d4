/*
 * Serializable body carrying a total amount string and its trip receipts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The amount is kept as text, so it is never parsed as a number here.
 */
@Serializable
data class PendingDeliveryHandoverPayload(
    val totalAmount: String,
    val receipts: List<EmployeeTripReceiptPayload>,
)
