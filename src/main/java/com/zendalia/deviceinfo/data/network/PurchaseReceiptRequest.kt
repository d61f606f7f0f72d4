/*
 * Holds one receipt submission as a serializable record: request and release identifiers, a
 * version, box counts, money values kept as strings, and optional handling, payment and location
 * details.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The generated serializer lets properties with defaults be absent when decoding; whether defaults
 * are encoded depends on the format's settings.
 */
@Serializable
data class PurchaseReceiptRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val emptyBoxReleaseId: String,
    val receivedBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentAmount: String,
    val paymentMethod: String,
    val expectedUnitPrice: String,
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val paymentPayer: String? = null,
    val paymentOptionId: String? = null,
    val expectedPaymentProfileVersion: Long? = null,
    val storeTransfer: Boolean? = null,
    val storePaymentDefault: String? = null,
    val receiptLocation: DeliveryCompletionLocation? = null
)
