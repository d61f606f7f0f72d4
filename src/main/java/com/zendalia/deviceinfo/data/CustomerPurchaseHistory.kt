/*
 * Checks a first-page purchase history payload against the requested store and customer, then
 * converts it to CustomerPurchaseHistoryData; any mismatch fails with IllegalArgumentException.
 */
@file:JvmName("CustomerPurchaseHistoryKt")

package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerPurchaseHistoryPayload

fun CustomerPurchaseHistoryPayload.toCustomerPurchaseHistory(
    expectedStoreId: String,
    expectedCustomerId: String,
): CustomerPurchaseHistoryData {
    require(storeId == expectedStoreId && customerId == expectedCustomerId) {
        "进货历史范围不一致"
    }
    val total = requireNotNull(totalCount) { "进货历史首屏缺少总条数" }
    // A page holds at most 20 items, and without nextCursor it must be complete: a total of 25
    // with 20 items needs a cursor.
    require(total >= items.size && items.size <= 20 && (nextCursor != null || total == items.size.toLong())) {
        "进货历史条数不一致"
    }
    require(items.all { it.record.customerId == expectedCustomerId }) {
        "进货历史客户不一致"
    }
    require(items.map { it.record.id }.distinct().size == items.size) {
        "进货历史记录重复"
    }
    return CustomerPurchaseHistoryData(
        items = items.map { it.toStorePurchaseReceipt() },
        totalCount = total,
    )
}
