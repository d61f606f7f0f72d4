/*
 * Serializable record of one delivery revision: the draft before and after a change, plus actor
 * and time.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Payment lists default to null, so input without them still decodes.
 */
@Serializable
data class DeliveryReviewRevisionPayload(
    val id: String,
    val actorName: String,
    val modifiedAt: String,
    val before: DeliveryRevisionDraftPayload,
    val after: DeliveryRevisionDraftPayload,
    val beforePayments: List<DeliveryCombinedPayment>? = null,
    val afterPayments: List<DeliveryCombinedPayment>? = null
)
