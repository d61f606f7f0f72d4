/*
 * Holds one pending delivery customer row of the delivery worklist as an immutable value: the
 * customer, the pending task that carries it (key and version), what is expected to be delivered
 * and the customer's ledger. The constructor throws on blank identity, negative counts or version,
 * and half-given coordinates, so every instance already meets these rules.
 */
package com.zendalia.deviceinfo.ui

import java.math.BigDecimal

internal data class PendingDeliveryCustomer(
    val customerId: String,
    val customerName: String,
    val customerGroupId: String? = null,
    val customerGroupName: String? = null,
    val taskKey: String = "",
    val taskVersion: Long = 0L,
    val priority: DeliveryCustomerPriority,
    val estimatedBoxes: Int,
    val debtAmount: BigDecimal,
    val hasPendingCollection: Boolean = false,
    val emptyBoxes: Long,
    val navigationAvailable: Boolean,
    val latitude: BigDecimal? = null,
    val longitude: BigDecimal? = null,
    val deliveryRemark: String? = null,
    val customerRemark: String? = null,
    val assignedEmployeeId: Long? = null,
    val assignedEmployeeName: String? = null,
    val deliveryDay: CustomerDeliveryDay = CustomerDeliveryDay.TODAY,
    val scheduledDate: String = "",
    val overdueDays: Int = 0,
    val address: String = "",
    val contactName: String = "",
    val contactPhone: String = "",
    val groupShared: Boolean = false,
    // A row built from a task the server did not judge can be cancelled; the server decides.
    val canCancel: Boolean = true,
    // Null means the server sent no move flag, so the list computes one from the local order.
    val canMoveUp: Boolean? = null,
    val canMoveDown: Boolean? = null,
) {

    init {
        require(customerId.isNotBlank()) { "待送客户编号不能为空" }
        require(customerName.isNotBlank()) { "待送客户名称不能为空" }
        require(taskVersion >= 0L) { "待送货任务版本不能小于0" }
        require(estimatedBoxes >= 0) { "预计箱数不能小于0" }
        // Coordinates must be both null or both set.
        require(
            (latitude == null) == (longitude == null)
        ) { "客户导航经纬度必须同时存在" }
    }
}
