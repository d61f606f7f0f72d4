/*
 * Holds one delivery task's payment record (customer, delivered boxes, payment method, deposit,
 * and empty-box and amount differences with their handling and remarks) as a plain serializable
 * value.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so kotlinx.serialization requires every key when decoding; the
 * nullable fields may carry an explicit null but cannot be missing.
 */
@Serializable
data class DeliveryPaymentCard(
    val taskKey: String,
    val resultVersion: Long,
    val customerId: String,
    val customerName: String,
    val deliveredBoxes: Int,
    val paymentAmount: String,
    val paymentMethodKey: String,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val depositAmount: String?,
    val emptyBoxDifference: Long,
    val amountDifference: String,
    val emptyBoxHandling: String?,
    val emptyBoxRemark: String,
    val amountHandling: String?,
    val amountRemark: String
)
