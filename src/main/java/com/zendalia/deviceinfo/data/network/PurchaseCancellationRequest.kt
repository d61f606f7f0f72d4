/*
 * Holds a serializable request with three required fields, several nullable details and a remark
 * that defaults to empty text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding may omit any defaulted field, but clientRequestId, expectedVersion and sourceType must
 * be present.
 */
@Serializable
data class PurchaseCancellationRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val sourceType: String,
    val customerPurchaseTaskKey: String? = null,
    val expectedCustomerTaskVersion: Long? = null,
    val emptyBoxReleaseId: String? = null,
    val returnedEmptyBoxes: Int? = null,
    val refundedPrepaymentAmount: String? = null,
    val emptyBoxHandling: String? = null,
    val amountHandling: String? = null,
    val remark: String = ""
)
