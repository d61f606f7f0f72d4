/*
 * Groups the staff receipts for one store and account into a single serializable page.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StaffReceiptPage(
    val storeId: String,
    val accountId: String,
    val receipts: List<StaffReceipt>,
)
