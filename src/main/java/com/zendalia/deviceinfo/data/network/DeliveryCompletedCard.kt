/*
 * Describes one completed delivery for kotlinx.serialization, with box counts, payment and
 * settlement details, box and amount differences, and review-revision state. Money values are
 * strings, while emptyBoxDifference is a Long.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * The fields from taskKey onward have defaults, so they may be missing from decoded input. With
 * default Json settings, every earlier field must be present, including the nullable ones.
 */
@Serializable
data class DeliveryCompletedCard(
    val id: String,
    val customerName: String,
    val deliveredBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paymentAmount: String,
    val paymentMethodName: String,
    val paymentStatus: String,
    val settlementOperatorName: String,
    val completedAt: String,
    val depositAmount: String?,
    val emptyBoxDifference: Long,
    val amountDifference: String,
    val emptyBoxHandling: String?,
    val emptyBoxRemark: String,
    val amountHandling: String?,
    val amountRemark: String,
    val taskKey: String = "",
    val collections: List<DeliveryCollectionPayload> = emptyList(),
    val completionRemark: String = "",
    val customerId: String = "",
    val originalUnitPrice: String? = null,
    val gpsOffset: Boolean = false,
    val customerHasLocation: Boolean? = null,
    val reviewRevision: DeliveryReviewRevisionSummary? = null,
    val canReviewRevise: Boolean = false,
    val reviewTaskStatus: String = "",
)
