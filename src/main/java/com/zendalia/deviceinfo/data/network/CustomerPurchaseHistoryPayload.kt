/*
 * Holds a customer's purchase history at one store, as serializable receipt items and activities,
 * with optional total count and next cursor.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When the input has no count, it defaults to the size of the already-decoded items list.
 */
@Serializable
data class CustomerPurchaseHistoryPayload(
    val storeId: String,
    val customerId: String,
    val items: List<PurchaseReceiptWorkItemPayload>,
    val totalCount: Long? = null,
    val nextCursor: String? = null,
    val count: Int = items.size,
    val activityMode: Boolean = false,
    val activities: List<CustomerPurchaseActivityPayload> = emptyList(),
    val cycleMode: Boolean = false,
)
