/*
 * Serializable payload pairing an expected version with a prepayment method string.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class PurchasePrepaymentMethodChangeRequest(
    val expectedVersion: Long,
    val prepaymentMethod: String,
)
