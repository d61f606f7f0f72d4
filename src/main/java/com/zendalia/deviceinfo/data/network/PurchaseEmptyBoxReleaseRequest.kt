/*
 * Holds the fields of a serializable request about empty boxes and a prepayment for a customer,
 * with version numbers the caller expects.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Only the first five fields are required; every other field defaults to null and may be omitted
 * when constructing or decoding the request.
 */
@Serializable
data class PurchaseEmptyBoxReleaseRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val customerId: String,
    val emptyBoxes: Int,
    val prepaymentAmount: String,
    val prepaymentMethod: String? = null,
    val prepaymentPayer: String? = null,
    val prepaymentOptionId: String? = null,
    val expectedPaymentProfileVersion: Long? = null,
    val storeTransfer: Boolean? = null,
    val storePaymentDefault: String? = null,
    val releaseLocation: DeliveryCompletionLocation? = null
)
