/*
 * Serializable list of customer profile change payloads; count is sent separately, not derived
 * from items.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PendingCustomerProfileChangesPayload(
    val items: List<CustomerProfileChangePayload>,
    val count: Int,
)
