/*
 * Carries one batch of a store's customer records for a business date, with delivery, purchase and
 * customer totals and a cursor string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any JSON key is missing.
 */
@Serializable
data class StoreTodayCustomersPayload(
    val storeId: String,
    val businessDate: String,
    val businessTimezone: String,
    val kind: String,
    val deliveryCount: Int,
    val purchaseCount: Int,
    val customerCount: Int,
    val records: List<StoreTodayCustomerPayload>,
    val nextCursor: String
)
