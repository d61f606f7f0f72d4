/*
 * Pairs each delivery customer priority level with its label string, text colour and background
 * colour resources, so the UI can style a priority from the enum value alone.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

enum class DeliveryCustomerPriority(
    @param:StringRes val labelRes: Int,
    @param:ColorRes val colorRes: Int,
    @param:ColorRes val backgroundRes: Int
) {
    NORMAL(
        R.string.delivery_customer_priority_normal,
        R.color.delivery_priority_normal_text,
        R.color.delivery_priority_normal_background
    ),
    URGENT(
        R.string.delivery_customer_priority_urgent,
        R.color.delivery_priority_urgent_text,
        R.color.delivery_priority_urgent_background
    )
}
