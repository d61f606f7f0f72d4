/*
 * Holds one pending purchase customer as an immutable value whose constructor throws on blank
 * identity, negative counts or version, and half-given coordinates, so every instance already
 * meets these rules.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class PurchasePendingCustomer(
    val customerId : String,
    val customerName : String,
    val releaseId : String = "",
    val taskKey : String = "",
    val taskVersion : Long = 0L,
    val canCancel : Boolean = false,
    val priority : PurchaseCustomerPriority,
    val estimatedBoxes : Int,
    val debtAmount : BigDecimal,
    val emptyBoxes : Long,
    val releasedEmptyBoxes : Int? = null,
    val prepayment : PurchaseReceiptPrepayment? = null,
    val navigationAvailable : Boolean,
    val deliveryRemark : String? = null,
    val customerRemark : String? = null,
    val latitude : BigDecimal? = null,
    val longitude : BigDecimal? = null
) {

    init {
        require(customerId.isNotBlank()) { "待送客户编号不能为空" }
        require(customerName.isNotBlank()) { "待送客户名称不能为空" }
        require(taskVersion >= 0L) { "待进货任务版本不能小于0" }
        require(estimatedBoxes >= 0) { "预计箱数不能小于0" }
        require(
            releasedEmptyBoxes == null || releasedEmptyBoxes >= 0
        ) { "已放空箱不能小于0" }
        // Coordinates must be both null or both set; a latitude given with a null longitude throws
        // IllegalArgumentException.
        require(
            (latitude == null) == (longitude == null)
        ) { "客户导航经纬度必须同时存在" }
    }

    val hasUnresolvedPrepayment : Boolean
        get() {
            // True only when a release identifier is present and the prepayment is cash-pending or
            // processing; a null prepayment gives a null status, which is not in the set, so the
            // result is false.
            return releaseId.isNotBlank() &&
                prepayment?.status in setOf(
                    PurchaseReceiptPrepaymentStatus.CASH_PENDING,
                    PurchaseReceiptPrepaymentStatus.PROCESSING
                )
        }
}
