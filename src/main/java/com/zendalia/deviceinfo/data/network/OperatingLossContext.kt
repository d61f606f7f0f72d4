/*
 * Bundles store, account and inventory ids, fund version, business date and timezone with loss
 * records, a cursor and a count.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be missing on decode; all others are required.
 */
@Serializable
data class OperatingLossContext(
    val storeId: String,
    val accountId: String,
    val inventoryId: String,
    val fundVersion: Long,
    val values: Map<String, String> = emptyMap(),
    val businessDate: String,
    val businessTimezone: String,
    val records: List<OperatingLossRecord> = emptyList(),
    val nextCursor: String = "",
    val total: Int = 0
)
