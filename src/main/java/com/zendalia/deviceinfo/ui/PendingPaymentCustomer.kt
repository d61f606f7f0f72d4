/*
 * Holds one customer's pending payment, with optional deposit, return-refund and breakage details,
 * and checks every field when it is built, so a bad combination throws IllegalArgumentException
 * and no instance is created. hasSpecialDifferenceDecision reads the same handling codes that the
 * init block limits.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class PendingPaymentCustomer(
    val customerId: String,
    val customerName: String,
    val paymentMethod: String,
    val paymentMethodType: String,
    val amount: BigDecimal,
    val boxCount: Int,
    val paymentMethodKey: String = "",
    val taskKey: String = "",
    val resultVersion: Long = 0L,
    val paymentInformation: String = "",
    val paymentQrPublicUrl: String = "",
    val depositAmount: BigDecimal? = null,
    val emptyBoxDifference: Long = 0L,
    val amountDifference: BigDecimal = BigDecimal.ZERO,
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val returnRefund: PendingPaymentReturnRefund? = null,
    val breakage: PendingPaymentBreakage? = null,
    val informationSourceType: String = "CUSTOMER_DELIVERY"
) {
    init {
        require(customerId.isNotBlank()) { "待收款客户编号不能为空" }
        require(customerName.isNotBlank()) { "待收款客户名称不能为空" }
        require(paymentMethod.isNotBlank()) { "收款方式不能为空" }
        require(paymentMethodType.isNotBlank()) { "收款方式类型不能为空" }
        // A zero amount or box count is accepted. Only negative values are rejected.
        require(amount >= BigDecimal.ZERO) { "待收金额不能小于0" }
        require(boxCount >= 0) { "待收款箱数不能小于0" }
        require(resultVersion >= 0L) { "待收款结果版本不能小于0" }
        // A null deposit means there is no deposit. A deposit that is present must be strictly
        // positive, so zero throws.
        if (depositAmount != null) {
            require(depositAmount > BigDecimal.ZERO) { "押金金额必须大于0" }
        }
        // This check has no custom message, so it fails with Kotlin's default require message. A
        // null handling is allowed.
        require(emptyBoxHandling == null || emptyBoxHandling in setOf("LEDGER", "IGNORE"))
        require(
            amountHandling == null ||
                amountHandling in setOf("LEDGER", "BREAKAGE", "RETURN_REFUND", "OTHER")
        )
        // Remarks are only allowed when a special handling was chosen
        require(emptyBoxHandling == "IGNORE" || emptyBoxRemark.isEmpty())
        // A non-empty amountRemark throws when amountHandling is "LEDGER" or null, for example
        // "LEDGER" with remark "x".
        require(amountHandling in setOf("BREAKAGE", "RETURN_REFUND", "OTHER") || amountRemark.isEmpty())
        // Return weight and deduction must be above zero, but zero returned empty boxes passes.
        require(
            returnRefund == null ||
                (
                    returnRefund.returnWeightKg > BigDecimal.ZERO &&
                        returnRefund.returnedEmptyBoxes >= 0 &&
                        returnRefund.deductionAmount > BigDecimal.ZERO
                )
        ) { "退货退款数据无效" }
        // A breakage deduction of zero is accepted, unlike a return-refund deduction.
        require(breakage == null || breakage.deductionAmount >= BigDecimal.ZERO) {
            "折损数据无效"
        }
    }

    /**
     * Returns false when both handlings are "LEDGER" or null. Returns true for "LEDGER" empty
     * boxes with "OTHER" amount.
     */
    fun hasSpecialDifferenceDecision(): Boolean =
        emptyBoxHandling == "IGNORE" || amountHandling in setOf(
            "BREAKAGE", "RETURN_REFUND", "OTHER"
        )
}
