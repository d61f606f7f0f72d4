/*
 * Holds what the task sheet collected for one delivery or purchase task: the employee it goes to,
 * the day it is for, the estimated boxes, the priority and a remark. The scheduled date is the
 * chosen day counted from the device's current date.
 */
package com.zendalia.deviceinfo.ui

import java.time.LocalDate

internal data class CustomerDeliveryTaskDraft(
    val employee: CustomerDeliveryEmployeeOption,
    val deliveryDay: CustomerDeliveryDay,
    val estimatedBoxes: Int,
    val priority: DeliveryCustomerPriority = DeliveryCustomerPriority.NORMAL,
    val remark: String = "",
    val scheduledDate: LocalDate = LocalDate.now().plusDays(deliveryDay.offsetDays),
) {

    init {
        require(estimatedBoxes >= 0) { "预计箱数不能小于0" }
    }
}
