/*
 * Holds one purchase payment card, with its customer, amount, released empty boxes and task and
 * payment version numbers, as a value kotlinx.serialization can encode and decode.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from decoded input; only prepaymentPayer accepts null.
 */
@Serializable
data class PurchasePaymentCard(
    val id: String,
    val taskKey: String,
    val taskVersion: Long,
    val customerId: String,
    val customerName: String,
    val paymentMethod: String,
    val paymentAmount: String,
    val releasedEmptyBoxes: Int,
    val paymentReason: String,
    val paymentVersion: Long,
    val prepaymentPayer: String? = null,
    val returnedForModification: Boolean = false,
    val returnReason: String = "",
    val paymentInformationViewed: Boolean = false,
    val storeTransfer: Boolean = false
)
