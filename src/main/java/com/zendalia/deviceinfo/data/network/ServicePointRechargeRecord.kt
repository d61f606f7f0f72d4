/*
 * Serializable recharge record tied to a store, keeping points and amount as strings.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class ServicePointRechargeRecord(
    val id: String,
    val kind: String,
    val storeId: String,
    val points: String,
    val amountYuan: String = "",
    val state: String,
    val note: String = "",
    val createdAt: String = "",
)
