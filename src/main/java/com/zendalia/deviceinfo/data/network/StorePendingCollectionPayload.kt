/*
 * Holds one pending collection as a serializable record: the customer and source it came from,
 * boxes delivered and returned, the payment method and amounts, and any box or amount difference
 * with its handling choice, remark and optional return or breakage adjustment. Money values are
 * strings, while box counts and the version are Long.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, properties without a default, such as sourceKey or version, must be present,
 * while missing ones with defaults take those values.
 */
@Serializable
data class StorePendingCollectionPayload(
    val automaticPaymentAmount: String = "",
    val deliveryTotalAmount: String = "",
    val sourceType: String,
    val sourceKey: String,
    val customerId: String,
    val customerName: String,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val paymentMethodKey: String = "CASH",
    val paymentInformation: String = "",
    val paymentQrPublicUrl: String = "",
    val paymentAmount: String,
    val depositAmount: String = "",
    val emptyBoxDifference: Long = 0,
    val amountDifference: String = "0.00",
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val returnRefund: CustomerDeliveryAdjustmentPayload? = null,
    val breakage: CustomerDeliveryAdjustmentPayload? = null,
    val operatorName: String,
    val version: Long,
    val createdAt: String,
    val completionRemark: String = "",
    val revisionSupported: Boolean = false,
    val depositDeductionAmount: String = "0"
)
