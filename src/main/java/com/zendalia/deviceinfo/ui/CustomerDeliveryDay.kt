/*
 * Lists three delivery days, each pairing a string resource label with a day offset of 0, 1 or 2.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

internal enum class CustomerDeliveryDay(
    val labelRes: Int,
    val offsetDays: Long
) {
    TODAY(R.string.customer_delivery_task_today, 0L),
    TOMORROW(R.string.customer_delivery_task_tomorrow, 1L),
    DAY_AFTER_TOMORROW(R.string.customer_delivery_task_day_after_tomorrow, 2L);
}
