/*
 * Holds one store-purchase empty-box release task as an immutable value: customer and box counts,
 * the prepayment and its payment review state, ledger and balance figures, version counters, and
 * the fields used when the task is returned for modification and resubmitted. Being a data class,
 * it gets generated equals, hashCode and copy. The mapper from the server's work item checks ids
 * and counts and parses every amount strictly; an item from a payment list must carry a positive
 * prepayment.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseEmptyBoxReleaseWorkItemPayload
import com.zendalia.deviceinfo.data.network.PurchasePaymentDetailsPayload
import java.math.BigDecimal

/**
 * Only the parameters without defaults are required, so new instances start with prepaymentStatus
 * "NONE", paymentVersion 1 and zero balances. Generated equals compares BigDecimal fields by scale
 * too, so amounts of 1.0 and 1.00 make items unequal.
 */
data class StorePurchaseEmptyBoxReleaseWorkItem(
    val id: String,
    val taskKey: String,
    val customerId: String,
    val customerName: String,
    val emptyBoxes: Int,
    val estimatedBoxes: Int,
    val remark: String,
    val prepaymentAmount: BigDecimal,
    val suggestedPaymentAmount: BigDecimal? = null,
    val receiptUnitPrice: BigDecimal? = null,
    val receiptPrepaymentAmount: BigDecimal? = null,
    val prepaymentMethod: String?,
    val prepaymentStatus: String = "NONE",
    val applicantName: String,
    val paymentReason: StorePendingPaymentReason,
    val paymentAmountModified: Boolean = false,
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val paymentLedgerRecorded: Boolean = false,
    val paymentLedgerAmount: BigDecimal? = null,
    val customerAmountBalance: BigDecimal = BigDecimal.ZERO,
    val customerEmptyBoxes: Long = 0L,
    val priceFluctuation: BigDecimal = BigDecimal.ZERO,
    val taskVersion: Long,
    val paymentVersion: Long = 1L,
    val createdAt: String,
    val prepaymentPayer: String? = null,
    val paymentInformationViewed: Boolean = false,
    val paymentMethodName: String? = null,
    val storeTransfer: Boolean = false,
    val paymentDetails: PurchasePaymentDetailsPayload? = null,

    val returnedForModification: Boolean = false,
    val returnReason: String = "",
    val canReturn: Boolean = false,
    val previousPaymentAmount: String? = null,
    val resubmittedAt: String? = null
)

internal fun PurchaseEmptyBoxReleaseWorkItemPayload.toPurchaseEmptyBoxReleaseWorkItem(
    pendingPayment: Boolean = false,
): StorePurchaseEmptyBoxReleaseWorkItem {
    taskKey.requireStoreTaskKey()
    customerId.requirePortableId()
    require(emptyBoxes >= 0 && estimatedBoxes >= 0 && taskVersion > 0L && paymentVersion > 0L)
    val prepayment = prepaymentAmount.toStrictDecimal("预付金额")
    require(if (pendingPayment) prepayment.signum() > 0 else prepayment.signum() >= 0)
    return StorePurchaseEmptyBoxReleaseWorkItem(
        id = id,
        taskKey = taskKey,
        customerId = customerId,
        customerName = customerName,
        emptyBoxes = emptyBoxes,
        estimatedBoxes = estimatedBoxes,
        remark = remark,
        prepaymentAmount = prepayment,
        suggestedPaymentAmount = suggestedPaymentAmount?.toStrictDecimal("建议付款金额"),
        receiptUnitPrice = receiptUnitPrice?.toStrictDecimal("收货单价"),
        receiptPrepaymentAmount = receiptPrepaymentAmount?.toStrictDecimal("收货预付金额"),
        prepaymentMethod = prepaymentMethod,
        prepaymentStatus = prepaymentStatus,
        applicantName = applicantName,
        paymentReason = StorePendingPaymentReason.valueOf(paymentReason),
        paymentAmountModified = paymentAmountModified,
        amountHandling = amountHandling,
        amountRemark = amountRemark,
        paymentLedgerRecorded = paymentLedgerRecorded,
        paymentLedgerAmount = paymentLedgerAmount?.toStrictDecimal("记账金额"),
        customerAmountBalance = customerAmountBalance.toStrictDecimal("客户余额"),
        customerEmptyBoxes = customerEmptyBoxes,
        priceFluctuation = priceFluctuation.toStrictDecimal("价格浮动"),
        taskVersion = taskVersion,
        paymentVersion = paymentVersion,
        createdAt = createdAt,
        prepaymentPayer = prepaymentPayer,
        paymentInformationViewed = paymentInformationViewed,
        paymentMethodName = paymentMethodName,
        storeTransfer = storeTransfer,
        paymentDetails = paymentDetails,
        returnedForModification = returnedForModification,
        returnReason = returnReason,
        canReturn = canReturn,
        previousPaymentAmount = previousPaymentAmount,
        resubmittedAt = resubmittedAt,
    )
}
