/*
 * Holds one delivery's collection record as a serializable data class, with money amounts kept as
 * strings, version counters as Long, and most later fields given defaults so that input lacking
 * them still decodes.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The generated serializer requires every field without a default, such as collectionKey or
 * deliveredAt, and fails when one is missing. Defaulted fields fall back to their default when
 * absent, so a missing customerDepositBalance decodes as "0.00" and a missing combinedPayments
 * decodes as an empty list.
 */
@Serializable
data class DeliveryCollectionPayload(
    val collectionKey: String,
    val taskKey: String,
    val customerId: String,
    val customerName: String,
    val originalAmount: String,
    val amount: String,
    val status: String,
    val methodType: String,
    val version: Long,
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val deliveredAt: String,
    val settledAt: String? = null,
    val operatorName: String,
    val depositAmount: String = "",
    val deliveryTotalAmount: String = "",
    val automaticPaymentAmount: String = "",
    val emptyBoxDifference: Long? = null,
    val amountDifference: String = "",
    val emptyBoxHandling: String? = null,
    val amountHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountRemark: String = "",
    val completionRemark: String = "",
    val revisionSupported: Boolean = false,
    val canRevise: Boolean = false,
    val revisionDisabledReason: String = "",
    val collectionScene: String = "",
    val settledByName: String = "",
    val combinedPayments: List<DeliveryCombinedPayment> = emptyList(),
    val customerDepositBalance: String = "0.00",
    val customerBalanceVersion: Long = 0L,
    val paymentMethodKey: String = "",
    val paymentMethodName: String = "",
    val originalUnitPrice: String? = null,
    val depositDeductionAmount: String = "0",
    val isRepeatedCustomer: Boolean = false,
)
