/*
 * Fetches one page of a customer's purchase or delivery history from the api on the IO dispatcher
 * and checks the response before returning it. Arguments are validated first. Then one of three
 * calls is chosen: the combined collection-history call when quick collections are included,
 * otherwise the purchase or delivery call by type. Every record is checked against expectedStoreId
 * and the requested customer. The resulting CustomerHistoryPageData then passes shared checks on
 * ids, totals and cursor, and any failed check throws instead of returning partial data.
 */
package com.zendalia.deviceinfo.data

import java.time.Instant
import java.time.LocalDate

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CustomerRepository.historyPage(
    customerId: String,
    type: String,
    cursor: String?,
    includeSummary: Boolean,
    limit: Int = 20,
    from: String? = null,
    to: String? = null,
    managedActivities: Boolean = false,
    includeQuickCollections: Boolean = false
): CustomerHistoryPageData = withContext(Dispatchers.IO) {
    // A limit of 0 or 25 throws IllegalArgumentException before any request is made.
    require(limit in 1..20)
    // A date range needs both ends or neither.
    require((from == null) == (to == null))
    if (from != null && to != null) {
        // Equal from and to dates pass, giving a single-day range.
        require(!LocalDate.parse(from).isAfter(LocalDate.parse(to)))
    }
    // The id must parse as a positive Long, so "0", "-3" and "abc" are all rejected.
    require(customerId.toLongOrNull()?.takeIf { it > 0L } != null)
    val data = if (includeQuickCollections) {
        api.customerCollectionHistory(customerId, type, cursor, includeSummary, limit, from, to).let { payload ->
            require(payload.collectionMode && payload.storeId == expectedStoreId && payload.customerId == customerId && payload.count == payload.records.size)
            payload.records.forEach { record ->
                val branches = listOf(record.delivery, record.purchase, record.quickCollection, record.shipment)
                // The parsed value is discarded; this only checks that the timestamp is in
                // ISO-8601 instant form.
                Instant.parse(record.at)
                // Each record must carry exactly one payload branch.
                require(branches.count { it != null } == 1)
                when (record.kind) {
                    "DELIVERY" -> {
                        val item = requireNotNull(record.delivery).toData(expectedStoreId)
                        // A delivery record is accepted only on a DELIVERY request, so the same
                        // record fails a PURCHASE request.
                        require(type == "DELIVERY" && item.task.customerId == customerId && item.task.status == "DELIVERED" && item.result != null)
                    }
                    "PURCHASE" -> {
                        val item = requireNotNull(record.purchase)
                        item.validateManagedPurchaseCycle(customerId)
                        require(type == "PURCHASE")
                    }
                    "QUICK_COLLECTION" -> {
                        val item = requireNotNull(record.quickCollection)
                        // Quick collections are the only branch accepted for either request type.
                        require(item.storeId == expectedStoreId && item.customerId == customerId)
                    }
                    "STORE_SHIPMENT" -> {
                        val item = requireNotNull(record.shipment)
                        require(type == "DELIVERY" && item.storeId == expectedStoreId && item.customerId == customerId)
                    }
                    else -> error("历史记录类型无效")
                }
            }
            CustomerHistoryPageData(records = payload.records, totalCount = payload.totalCount, nextCursor = payload.nextCursor)
        }
    } else when (type) {
        "PURCHASE" -> {
            val payload = api.customerPurchaseHistory(customerId, cursor, includeSummary, limit, from, to, managedActivities)
            require(payload.storeId == expectedStoreId)
            require(payload.customerId == customerId)
            // Receipts are checked against the customer even in managed mode, where they are not
            // returned.
            require(payload.items.all { it.record.customerId == customerId })
            if (managedActivities) {
                require(payload.activityMode && payload.cycleMode && payload.count == payload.activities.size)
                payload.activities.forEach { it.validateManagedPurchaseCycle(customerId) }
                CustomerHistoryPageData(
                    totalCount = payload.totalCount,
                    nextCursor = payload.nextCursor,
                    purchaseActivities = payload.activities
                )
            } else {
                CustomerHistoryPageData(
                    purchase = payload.items.map { it.toStorePurchaseReceipt() },
                    totalCount = payload.totalCount,
                    nextCursor = payload.nextCursor
                )
            }
        }
        "DELIVERY" -> {
            val payload = api.customerDeliveryHistory(customerId, cursor, includeSummary, limit, from, to)
            require(payload.storeId == expectedStoreId)
            require(payload.customerId == customerId)
            val deliveries = payload.items.map { it.toData(expectedStoreId) }
            // The count is compared with the converted list, so it must equal the number of items
            // returned.
            require(payload.count == deliveries.size)
            require(deliveries.all {
                it.task.customerId == customerId &&
                    it.task.status == "DELIVERED" &&
                    it.result != null
            })
            CustomerHistoryPageData(
                delivery = deliveries,
                totalCount = payload.totalCount,
                nextCursor = payload.nextCursor
            )
        }
        else -> error("客户类型无效")
    }
    // ids covers whichever list this page filled; it must not exceed limit or repeat an id.
    require(data.ids.size <= limit) { "历史分页记录不一致" }
    require(data.ids.distinct().size == data.ids.size) { "历史分页记录不一致" }
    if (includeSummary) requireNotNull(data.totalCount) { "历史统计缺失" }
    // Five ids with a totalCount of 3 fail here.
    data.totalCount?.let { require(it >= data.ids.size) { "历史统计无效" } }
    // A cursor is allowed only on a full page: with a limit of 20 and 12 ids, any nextCursor
    // throws. It must also differ from the incoming cursor, so following it never requests the
    // same page again.
    if (data.nextCursor != null) require(data.nextCursor.isNotBlank() && data.ids.size == limit && data.nextCursor != cursor)
    data
}
