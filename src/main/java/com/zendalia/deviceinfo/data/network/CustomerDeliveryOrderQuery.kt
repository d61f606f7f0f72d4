/*
 * Bundles group, search, task-filter and sort options; by default it sorts ascending by
 * DELIVERY_ORDER and leaves the other strings empty.
 */
package com.zendalia.deviceinfo.data.network

data class CustomerDeliveryOrderQuery(
    val group: String = "",
    val search: String = "",
    val descending: Boolean = false,
    val sort: String = "DELIVERY_ORDER",
    val taskFilter: String = ""
)
