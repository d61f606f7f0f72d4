/*
 * Carries one purchase receipt as a serializable record: box counts released, received and
 * returned, money values kept as strings, payment method and status, box and amount differences
 * with optional handling notes, and version counters for the task, the payment and the customer
 * balance.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, every field without a default must be present in the input; the nullable handling
 * and payer fields, the remarks, the deposit amounts (default "0.00") and paymentVersion (default
 * 1) may be left out.
 */
@Serializable
data class PurchaseReceiptPayload(
    val id: String,
    val receiptKey: String,
    val emptyBoxReleaseId: String,
    val taskKey: String,
    val customerId: String,
    val clientRequestId: String,
    val releasedEmptyBoxes: Int,
    val receivedBoxes: Int,
    val returnedEmptyBoxes: Int,
    val unitPrice: String,
    val goodsAmount: String,
    val prepaymentAmount: String,
    val paymentAmount: String,
    val paymentMethod: String,
    val paymentStatus: String,
    val emptyBoxDifference: Long,
    val amountDifference: String,
    val emptyBoxHandling: String? = null,
    val amountHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountRemark: String = "",
    val taskVersion: Long,
    val createdAt: String,
    val paymentPayer: String? = null,
    val paymentVersion: Long = 1,
    val returnedForModification: Boolean = false,
    val returnReason: String = "",
    val paymentDetails: PurchasePaymentDetailsPayload? = null,
    val netDepositAmount: String = "0.00",
    val customerDepositBalance: String = "0.00",
    val customerBalanceVersion: Long = 0
)
