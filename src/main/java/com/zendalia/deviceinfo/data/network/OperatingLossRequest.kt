/*
 * Serializable body of an operating-loss request: client request id, expected store, account,
 * inventory and fund version, plus loss details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Five optional fields default to empty strings, so callers may omit them.
 */
@Serializable
data class OperatingLossRequest(
    val clientRequestId: String,
    val expectedStoreId: String,
    val expectedAccountId: String,
    val expectedInventoryId: String,
    val expectedFundVersion: Long,
    val type: String,
    val quantity: String,
    val fundCategory: String = "",
    val reason: String,
    val referenceAmount: String = "",
    val remark: String = "",
    val occurredAt: String,
    val evidenceFileKey: String = "",
    val reversalOf: String = ""
)
