/*
 * Serializable delivery-estimate request holding interval days, boxes per delivery, expected
 * profile version, and optional next date and auto-estimate flag.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerDeliveryEstimateRequest(
    val deliveryIntervalDays: Int?,
    val boxesPerDelivery: Long?,
    val expectedProfileVersion: Long,
    val nextDeliveryDate: String? = null,
    val autoDeliveryEstimateEnabled: Boolean? = null,
)
