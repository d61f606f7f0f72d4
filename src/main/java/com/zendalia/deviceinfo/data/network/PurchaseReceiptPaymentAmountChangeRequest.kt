/*
 * Serializable request body for changing a receipt's payment amount, which is carried as a string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only the first three fields are required; the others have defaults.
 */
@Serializable
data class PurchaseReceiptPaymentAmountChangeRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val paymentAmount: String,
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val confirmedUnpaid: Boolean = false
)
