/*
 * A customer's purchase receipts together with the total count reported by the server.
 */
package com.zendalia.deviceinfo.data

data class CustomerPurchaseHistoryData(
    val items: List<StorePurchaseReceipt> = emptyList(),
    val totalCount: Long = 0,
)
