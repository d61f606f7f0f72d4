/*
 * Holds a store's pending delivery and shipment counts and derives their total.
 */
package com.zendalia.deviceinfo.data

data class StorePendingCollectionSummaryData(
    val deliveryCount: Int,
    val shipmentCount: Int
) {
    val totalCount: Int get() = deliveryCount + shipmentCount
}
