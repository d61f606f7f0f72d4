/*
 * Holds the values for one purchase receipt submission: box counts, payment amount and method,
 * expected unit price and versions, plus optional payment, store-transfer, correction and location
 * fields that default to null so callers can leave them out.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCompletionLocation
import java.math.BigDecimal

/**
 * Generated equality compares BigDecimal fields including scale, so paymentAmount 1.0 and 1.00
 * make two otherwise identical inputs unequal.
 */
data class PurchaseReceiptInput(
    val clientRequestId: String,
    val taskKey: String,
    val expectedVersion: Long,
    val emptyBoxReleaseId: String,
    val receivedBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentAmount: BigDecimal,
    val paymentMethod: String,
    val expectedUnitPrice: BigDecimal,
    val emptyBoxHandling: String?,
    val emptyBoxRemark: String,
    val amountHandling: String?,
    val amountRemark: String,
    val paymentPayer: String? = null,
    val paymentOptionId: String? = null,
    val expectedPaymentProfileVersion: Long? = null,
    val storeTransfer: Boolean? = null,
    val correctionReceiptKey: String? = null,
    val expectedPaymentVersion: Long? = null,
    val storePaymentDefault: String? = null,
    val receiptLocation: DeliveryCompletionLocation? = null
)
