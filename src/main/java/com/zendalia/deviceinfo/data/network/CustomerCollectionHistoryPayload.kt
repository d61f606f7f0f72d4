/*
 * Carries a store id, a customer id and a list of collection history entries, serializable with
 * kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent when decoding; all other fields are required.
 */
@Serializable
data class CustomerCollectionHistoryPayload(
    val storeId: String,
    val customerId: String,
    val collectionMode: Boolean,
    val records: List<CustomerCollectionHistoryEntry>,
    val count: Int,
    val totalCount: Long? = null,
    val nextCursor: String? = null,
)
