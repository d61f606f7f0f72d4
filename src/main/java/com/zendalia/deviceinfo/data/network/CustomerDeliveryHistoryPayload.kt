/*
 * Holds a decoded delivery history for one store customer: its work items plus optional totals and
 * a cursor.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * All fields but count have defaults and may be absent when decoding; a missing count makes
 * decoding fail.
 */
@Serializable
data class CustomerDeliveryHistoryPayload(
    val storeId: String = "",
    val customerId: String = "",
    val totalCount: Long? = null,
    val nextCursor: String? = null,
    val items: List<CustomerDeliveryWorkItemPayload> = emptyList(),
    val count: Int
)
