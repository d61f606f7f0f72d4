/*
 * Holds one completed delivery as an immutable value and rejects inconsistent data at construction
 * time. The init block checks identity fields, non-negative counts and amounts, and payment rules
 * tied to paymentStatus, throwing IllegalArgumentException with its message on the first failed
 * check.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.DeliveryReviewRevisionSummary
import java.math.BigDecimal

/**
 * Only the ids, counts, amounts, payment fields and completedAt lack defaults; the rest default to
 * empty, zero or null.
 */
data class CompletedDeliveryRecord(
    val recordId: String,
    val customerName: String,
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val receivedAmount: BigDecimal,
    val depositAmount: BigDecimal? = null,
    val paymentMethod: String,
    val paymentStatus: String,
    val settlementOperatorName: String = "",
    val completedAt: String,
    val completedAtEpochMillis: Long = 0L,
    val emptyBoxDifference: Long = 0,
    val amountDifference: BigDecimal = BigDecimal.ZERO,
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val taskKey: String = "",
    val collectionScene: String = "",
    val collectionMethod: String = "",
    val collectionStatus: String = "",
    val detailFacts: CompletedDeliveryDetailFacts? = null,
    val completionRemark: String = "",
    val collectionMethodName: String = "",
    val customerId: String = "",
    val collectionDepositAmount: BigDecimal? = null,
    val depositDeductionAmount: BigDecimal = BigDecimal.ZERO,
    val gpsOffset: Boolean = false,
    val customerHasLocation: Boolean? = null,
    val reviewRevision: DeliveryReviewRevisionSummary? = null,
    val canReviewRevise: Boolean = false,
    val reviewTaskStatus: String = ""
) {
    init {
        require(recordId.isNotBlank()) { "送货完成记录编号不能为空" }
        require(customerName.isNotBlank()) { "送货完成客户名称不能为空" }
        require(deliveredBoxes >= 0) { "送货箱数不能小于0" }
        require(returnedEmptyBoxes >= 0) { "回收空箱不能小于0" }
        require(receivedAmount >= BigDecimal.ZERO) { "实收金额不能小于0" }
        // Pass null for no deposit; a zero deposit is rejected.
        require(depositAmount == null || depositAmount > BigDecimal.ZERO) { "本次押金必须大于0" }
        // A blank method passes only when PENDING; this runs before the status check, so an
        // unknown status with a blank method fails here.
        require(paymentStatus == "PENDING" || paymentMethod.isNotBlank()) { "收款方式不能为空" }
        require(paymentStatus in setOf("PENDING", "SETTLED", "LEDGER")) { "收款状态无效" }
        // LEDGER needs an operator, so LEDGER with "" throws.
        require(paymentStatus != "LEDGER" || settlementOperatorName.isNotBlank()) { "记账员工不能为空" }
        require(completedAt.isNotBlank()) { "送货完成时间不能为空" }
    }
}
