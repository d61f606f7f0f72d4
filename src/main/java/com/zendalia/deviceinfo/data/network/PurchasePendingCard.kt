/*
 * Serializable record for one pending purchase card: customer, task key and version, box counts,
 * balance, location and cancel flags, plus optional release and prepayment details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The last six properties have defaults, so decoding accepts input that omits them. A missing
 * releaseId becomes an empty string, and the other five become null.
 */
@Serializable
data class PurchasePendingCard(
    val customerId: String,
    val customerName: String,
    val taskKey: String,
    val taskVersion: Long,
    val estimatedBoxes: Int,
    val amountBalance: String,
    val emptyBoxes: Long,
    val hasLocation: Boolean,
    val remark: String,
    val canCancel: Boolean,
    val releaseId: String = "",
    val releasedEmptyBoxes: Int? = null,
    val prepaymentAmount: String? = null,
    val prepaymentMethod: String? = null,
    val prepaymentStatus: String? = null,
    val prepaymentPayer: String? = null
)
