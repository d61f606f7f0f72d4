/*
 * Pairs the delivery and purchase lists with their display texts and keys, and converts a
 * customer's pending task of the matching kind into one shared PendingCustomerTask shape. Callers
 * can handle either list with the same code by choosing a mode. It returns null when the customer
 * has no pending task of that kind.
 */
package com.zendalia.deviceinfo.data

enum class PendingCustomerMode(
    val title: String,
    val business: String,
    val overview: String,
    val key: String,
) {
    DELIVERY("待送客户", "送货", "全部待送", "today-delivery"),
    PURCHASE("等待进货", "进货", "全部待进货", "today-purchase");

    val isDelivery: Boolean get() = this == DELIVERY

    val quantityLabel: String get() = if (isDelivery) "预计送货" else "预计箱数"

    fun task(customer: StoreCustomerSummary): PendingCustomerTask? =
        if (isDelivery) {
            // Delivery tasks map field for field, including their own hasRemark, priority and
            // groupShared values.
            customer.pendingDeliveryTask?.let {
                PendingCustomerTask(
                    it.taskKey,
                    it.assignedEmployeeName,
                    it.estimatedBoxes,
                    it.scheduledDate,
                    it.version,
                    it.canCancel,
                    it.hasRemark,
                    it.priority,
                    it.groupShared,
                )
            }
        } else {
            // Purchase tasks have no priority or group-sharing fields, so they get "" and false;
            // hasRemark is true only for a non-blank remark, so a remark of "  " gives false.
            customer.pendingPurchaseTask?.let {
                PendingCustomerTask(
                    it.taskKey,
                    it.assignedEmployeeName,
                    it.estimatedBoxes,
                    it.scheduledDate,
                    it.version,
                    it.canCancel,
                    it.remark.isNotBlank(),
                    "",
                    false,
                )
            }
        }
}
