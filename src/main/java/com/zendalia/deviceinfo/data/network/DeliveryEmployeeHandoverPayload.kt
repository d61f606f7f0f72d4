/*
 * Serializable handover total, kept as text, with its list of per-method receipt entries.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryEmployeeHandoverPayload(
    val totalAmount: String,
    val methods: List<DeliveryEmployeeReceiptPayload>
)
