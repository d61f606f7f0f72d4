/*
 * Holds one purchase receipt card's box counts, payment amounts, differences, handling choices and
 * remarks as a value kotlinx.serialization can encode and decode.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * customerId and customerHasLocation have defaults, so input that lacks them still decodes.
 */
@Serializable
data class PurchaseReceiptCard(
    val id: String,
    val taskKey: String,
    val customerName: String,
    val releasedEmptyBoxes: Int,
    val receivedBoxes: Int,
    val totalPaymentAmount: String,
    val paymentStatus: String,
    val emptyBoxDifference: Long,
    val amountDifference: String,
    val emptyBoxHandling: String?,
    val amountHandling: String?,
    val emptyBoxRemark: String,
    val amountRemark: String,
    val customerId: String = "",
    val customerHasLocation: Boolean? = null,
)
