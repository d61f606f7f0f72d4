/*
 * Serializable record of one store shipment, with box counts as Long and money amounts and payment
 * details as text.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails if any key is missing.
 */
@Serializable
data class StoreShipmentHistoryPayload(
    val id: String,
    val storeId: String,
    val customerId: String,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val receivableAmount: String,
    val deliveryUnitPrice: String,
    val paymentStatus: String,
    val paymentMethodName: String,
    val completionRemark: String
)
