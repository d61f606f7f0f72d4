/*
 * Holds one order as a serializable record, with amounts kept as strings and terminal status
 * derived from the state string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only fields without defaults are required when decoding; terminal has no backing field, so it is
 * never serialized.
 */
@Serializable
data class ServicePointOrder(
    val id: String,
    val storeId: String,
    val userId: String,
    val clientRequestId: String,
    val packageCode: String,
    val amountYuan: String,
    val points: String,
    val requestNum: String = "",
    val payUrl: String = "",
    val state: String,
    val closeRequested: Boolean = false,
    val version: Long = 0,
    val lastError: String = "",
    val createdAt: String = "",
    val paidAt: String? = null,
    val provider: String = "DUOLABAO"
) {
    // True once the order is paid or closed.
    val terminal: Boolean
        get() = state == "PAID" || state == "CLOSED"
}
