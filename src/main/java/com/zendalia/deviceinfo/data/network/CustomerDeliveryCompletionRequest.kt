/*
 * Serializable request body for completing a customer delivery, carrying box counts, payment
 * method and amounts as strings, and expected versions for the server to check. Callers may leave
 * the optional handling notes, remarks, location, recovery origin and revised payments at their
 * defaults.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is an experimental kotlinx.serialization API, and
 * the compiler flags its use without it.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class CustomerDeliveryCompletionRequest(
    val clientRequestId: String,
    val expectedVersion: Long,
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentMethodKey: String,
    val paymentAmount: String,
    val expectedUnitPrice: String,
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val expectedPaymentConfigurationVersion: Long? = null,
    val completionRemark: String = "",
    val completionLocation: DeliveryCompletionLocation? = null,
    val recovery: RecoveryOrigin? = null,
    // Left out of the encoded output while it still holds its default.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val expectedRuntimeTaskVersion: Long? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val revisedPayments: List<DeliveryCombinedPayment> = emptyList(),
)
