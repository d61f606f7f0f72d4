/*
 * Holds one customer task preflight entry for kotlinx serialization; id, available and pending
 * must be present, while other fields default to null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class CustomerTaskPreflightItem(
    val id: String,
    val available: Boolean,
    val name: String? = null,
    val boxesPerDelivery: Long? = null,
    val dailyExpectedProduction: Long? = null,
    val orderQuantity: Long? = null,
    val profileVersion: Long? = null,
    val pending: Boolean
)
