/*
 * Holds one customer waiting on a prepayment, together with its release, task and payment version
 * data. The init block checks input at construction. A blank id, name or payment method, a code
 * outside PURCHASE_PREPAYMENT_METHOD_CODES, an amount that is not positive, or a negative box
 * count or task version each throw IllegalArgumentException.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class PurchasePendingPaymentCustomer(
    val releaseId: String = "",
    val taskKey: String = "",
    val taskVersion: Long = 0L,
    val customerId: String,
    val customerName: String,
    val paymentMethodCode: String,
    val paymentMethod: String,
    val prepaymentAmount: BigDecimal,
    val releasedEmptyBoxes: Int,
    val isReceiptPayment: Boolean = false,
    val paymentVersion: Long = 0L,
    val prepaymentPayer: String? = null,
    val returnedForModification: Boolean = false,
    val returnReason: String = "",
    val paymentInformationViewed: Boolean = false
) {
    init {
        require(customerId.isNotBlank()) { "预付客户编号不能为空" }
        require(customerName.isNotBlank()) { "预付客户名称不能为空" }
        require(paymentMethodCode in PURCHASE_PREPAYMENT_METHOD_CODES) { "预付方式代码不正确" }
        require(paymentMethod.isNotBlank()) { "收款方式不能为空" }
        // BigDecimal is compared by value here, so 0.00 fails just as 0 does.
        require(prepaymentAmount > BigDecimal.ZERO) { "预付金额必须大于0" }
        require(releasedEmptyBoxes >= 0) { "已放空箱数量不能小于0" }
        require(taskVersion >= 0L) { "预付任务版本不能小于0" }
    }
}
