/*
 * Describes one customer profile change as a serializable record, carrying its review state,
 * customer and store identity, applied and reverted profile versions, and the list of field-level
 * changes.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the defaults shown here, while a missing key for any field
 * without a default makes decoding fail.
 */
@Serializable
data class CustomerProfileChangePayload(
    val reviewMode: String = "ALREADY_APPLIED",
    val containsFinance: Boolean = false,
    val canReview: Boolean = true,
    val reviewDeniedReason: String = "",
    val changeKey: String,
    val changeKind: String,
    val customerType: String,
    val contactName: String = "",
    val contactPhone: String = "",
    val storeId: String,
    val customerId: String,
    val customerName: String,
    val customerGroupName: String = "",
    val address: String = "",
    val addressSource: String = "MANUAL",
    val locationAddress: String = "",
    val status: String,
    val appliedProfileVersion: Long,
    val revertedProfileVersion: Long? = null,
    val changedByName: String,
    val changes: List<CustomerProfileFieldChangePayload>,
    val resolvedAt: String? = null,
    val createdAt: String
)
