/*
 * Builds the delivery-order query for the customer list, and returns null for every other sort
 * mode.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderQuery

internal fun customerOrderQuery(
    mode: CustomerSortMode,
    category: String,
    search: String,
    ascending: Boolean
): CustomerDeliveryOrderQuery? {
    return if (mode == CustomerSortMode.DELIVERY_ORDER) {
        CustomerDeliveryOrderQuery(
            group = when (category) {
                "all-customers" -> ""
                "ungrouped" -> "ungrouped"
                else -> category.substringAfterLast("-")
            },
            search = search,
            descending = !ascending
        )
    } else {
        null
    }
}
