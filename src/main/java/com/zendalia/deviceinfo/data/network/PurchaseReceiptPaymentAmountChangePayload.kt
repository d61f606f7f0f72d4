/*
 * Carries a receipt's payment amount change: suggested and actual amounts, their difference,
 * status and version.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Missing amountHandling or amountRemark decode as null or empty.
 */
@Serializable
data class PurchaseReceiptPaymentAmountChangePayload(
    val receiptKey: String,
    val suggestedPaymentAmount: String,
    val paymentAmount: String,
    val amountDifference: String,
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val paymentStatus: String,
    val paymentVersion: Long,
)
