/*
 * Holds one customer's summary values and checks them as soon as it is built. The init block
 * throws IllegalArgumentException if an identifier or name is blank or the last order date is
 * badly formed. It also throws for a negative order quantity or version, or for any delivery or
 * production estimate that is zero or less. Optional estimates may be null, and the debt and
 * deposit amounts are not range-checked.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

data class CustomerSummary(
    val customerId: String,
    val customerName: String,
    val categoryId: String,
    val lastOrderDate: String?,
    val hasLocation: Boolean,
    val totalDebt: BigDecimal,
    val orderQuantity: Long?,
    val emptyBoxes: Long,
    val deliveryIntervalDays: Int? = null,
    val boxesPerDelivery: Int? = null,
    val dailyExpectedProduction: Int? = null,
    val depositBalance: BigDecimal = BigDecimal.ZERO,
    val profileVersion: Long = 0L,
    val balanceVersion: Long = 0L,
    val pendingDeliveryTask: PendingCustomerDeliveryTaskSummary? = null,
    val pendingPurchaseTask: PendingCustomerPurchaseTaskSummary? = null,
    val deliveryOrder: Int? = null,
    val responsibleEmployeeNames: List<String> = emptyList(),
    val hasPendingCollection: Boolean = false,
    val canEmployeeCollect: Boolean = false
) {
    init {
        require(customerId.isNotBlank()) { "客户编号不能为空" }
        require(customerName.isNotBlank()) { "客户名称不能为空" }
        require(categoryId.isNotBlank()) { "客户分类编号不能为空" }
        // The pattern checks only the digit layout, not month or day ranges.
        require(lastOrderDate == null || ISO_DATE_PATTERN.matches(lastOrderDate)) {
            "要货时间必须使用yyyy-MM-dd格式"
        }
        // Zero passes here, while the three estimates below must be strictly positive.
        require(orderQuantity == null || orderQuantity >= 0) { "要货数量不能小于0" }
        require(deliveryIntervalDays == null || deliveryIntervalDays > 0) { "送货预计天数必须大于0" }
        require(boxesPerDelivery == null || boxesPerDelivery > 0) { "送货预计箱数必须大于0" }
        require(dailyExpectedProduction == null || dailyExpectedProduction > 0) { "预计产量必须大于0" }
        // Zero is the default for both versions and is valid.
        require(profileVersion >= 0 && balanceVersion >= 0) { "客户资料版本不能为负数" }
    }

    private companion object {
        /**
         * Regex.matches needs the whole string to match, so extra leading or trailing text fails.
         */
        val ISO_DATE_PATTERN = Regex("\\d{4}-\\d{2}-\\d{2}")
    }
}
