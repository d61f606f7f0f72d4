/*
 * Holds one prepayment request on a purchase receipt, with amounts and times kept as strings, for
 * kotlinx serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input and then take null or an empty name.
 */
@Serializable
data class PurchaseReceiptPrepaymentDetailPayload(
    val requestedAmount: String,
    val appliedAmount: String,
    val method: String? = null,
    val status: String,
    val requestedByName: String = "",
    val requestedAt: String,
    val handledByName: String? = null,
    val handledAt: String? = null
)
