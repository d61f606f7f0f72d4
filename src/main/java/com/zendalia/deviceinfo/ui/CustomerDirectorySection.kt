/*
 * Lists each pair of business type and today-only flag once, so forType can find a section by that
 * pair.
 */
package com.zendalia.deviceinfo.ui

import androidx.annotation.StringRes
import com.zendalia.deviceinfo.R

enum class CustomerDirectorySection(
    val type: CustomerBusinessType,
    val todayOnly: Boolean,
    @param:StringRes val labelRes: Int
) {
    ALL_DELIVERY(CustomerBusinessType.DELIVERY, false, R.string.customer_directory_all_delivery),
    ALL_PURCHASE(CustomerBusinessType.PURCHASE, false, R.string.customer_directory_all_purchase),
    TODAY_DELIVERY(CustomerBusinessType.DELIVERY, true, R.string.customer_directory_today_delivery),
    TODAY_PURCHASE(CustomerBusinessType.PURCHASE, true, R.string.customer_directory_today_purchase);

    val directoryLabelRes: Int
        get() = if (todayOnly && type == CustomerBusinessType.DELIVERY) {
            R.string.customer_directory_pending_delivery
        } else type.labelRes

    companion object {
        /**
         * first throws when nothing matches, but all four type and flag pairs are defined.
         */
        fun forType(type: CustomerBusinessType, todayOnly: Boolean = false) =
            entries.first { it.type == type && it.todayOnly == todayOnly }
    }
}
