/*
 * Serializable purchase estimate request; daily production may be null, the auto-purchase flag
 * defaults to null, and the profile version is required.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerPurchaseEstimateRequest(
    val dailyExpectedProduction: Long?,
    val expectedProfileVersion: Long,
    val autoPurchaseProductionEnabled: Boolean? = null,
)
