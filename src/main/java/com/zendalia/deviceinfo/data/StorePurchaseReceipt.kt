/*
 * Holds one store purchase receipt as an immutable value: customer, box counts, money amounts,
 * payment state, handling notes, nested prepayment and payment details, task version and creation
 * time, with money kept as BigDecimal for exact decimals.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal
import java.time.Instant

/**
 * Only the last two fields have defaults, so callers may omit them and get zero or null; equals,
 * hashCode and copy cover every constructor field.
 */
data class StorePurchaseReceipt(
    val id: String,
    val receiptKey: String,
    val emptyBoxReleaseId: String,
    val taskKey: String,
    val customerId: String,
    val customerName: String,
    val releasedEmptyBoxes: Int,
    val receivedBoxes: Int,
    val returnedEmptyBoxes: Int,
    val unitPrice: BigDecimal,
    val goodsAmount: BigDecimal,
    val prepaymentAmount: BigDecimal,
    val paymentAmount: BigDecimal,
    val paymentMethod: String,
    val paymentStatus: String,
    val emptyBoxDifference: Long,
    val amountDifference: BigDecimal,
    val emptyBoxHandling: String?,
    val amountHandling: String?,
    val emptyBoxRemark: String,
    val amountRemark: String,
    val applicantName: String,
    val customerRemark: String,
    val prepaymentDetail: StorePurchaseReceiptPrepaymentDetail,
    val paymentDetail: StorePurchaseReceiptPaymentDetail,
    val taskVersion: Long,
    val createdAt: Instant,
    val netDepositAmount: BigDecimal = BigDecimal.ZERO,
    val customerHasLocation: Boolean? = null
)
