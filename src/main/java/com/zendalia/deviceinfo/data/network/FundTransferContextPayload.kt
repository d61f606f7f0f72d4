/*
 * Holds one store's four payment-channel balances as strings, with a version number, transfer
 * records and business date and timezone, for kotlinx serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The last three fields may be absent when decoding and then take their defaults, while a missing
 * required field makes decoding fail.
 */
@Serializable
data class FundTransferContextPayload(
    val storeId: String,
    val version: Long,
    val cashBalance: String,
    val wechatBalance: String,
    val alipayBalance: String,
    val otherBalance: String,
    val records: List<FundTransferRecordPayload> = emptyList(),
    val businessDate: String = "",
    val businessTimezone: String = ""
)
