/*
 * Sort options for the customer list, each paired with the string resource used as its label.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R

enum class CustomerSortMode(val labelRes: Int) {
    DELIVERY_ORDER(R.string.customer_delivery_order_label),
    LAST_ORDER_TIME(R.string.customer_sort_order_time),
    TOTAL_DEBT(R.string.customer_sort_total_debt),
    ORDER_QUANTITY(R.string.customer_sort_order_quantity),
}
