/*
 * What the task sheet collects for a delivery or purchase task: the assigned employee, the
 * estimated boxes, the day (today, tomorrow or the day after), the priority and a remark.
 * scheduledDate is the chosen day counted from the date the draft was made.
 */
package com.zendalia.deviceinfo.ui

import java.time.LocalDate

internal data class CustomerDeliveryTaskDraft(
    val employee: CustomerDeliveryEmployeeOption,
    val estimatedBoxes: Int,
    val deliveryDay: CustomerDeliveryDay,
    val priority: DeliveryCustomerPriority = DeliveryCustomerPriority.NORMAL,
    val remark: String = "",
    val scheduledDate: LocalDate = LocalDate.now().plusDays(deliveryDay.offsetDays)
)
