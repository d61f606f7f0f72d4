/*
 * Holds one page of customer history as four separate lists with an optional total count and
 * nextCursor string, and merges their ids into one list.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerCollectionHistoryEntry
import com.zendalia.deviceinfo.data.network.CustomerPurchaseActivityPayload

data class CustomerHistoryPageData(
    val records: List<CustomerCollectionHistoryEntry> = emptyList(),
    val delivery: List<CustomerDeliveryWorkItemData> = emptyList(),
    val purchase: List<StorePurchaseReceipt> = emptyList(),
    val totalCount: Long? = null,
    val nextCursor: String? = null,
    val purchaseActivities: List<CustomerPurchaseActivityPayload> = emptyList(),
) {
    /**
     * Concatenates ids in a fixed order: records, deliveries, purchases, then activities, keeping
     * duplicates. A delivery whose result is null makes requireNotNull throw
     * IllegalArgumentException.
     */
    val ids: List<String>
        get() =
            records.map { it.id } +
            delivery.map { requireNotNull(it.result).resultKey } +
            purchase.map { it.id } +
            purchaseActivities.map { it.id }
}
