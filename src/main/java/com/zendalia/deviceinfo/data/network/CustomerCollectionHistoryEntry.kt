package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decodes with kotlinx.serialization: id, kind and at must be present, while each payload field
 * may be missing from input and then stays null.
 */
@Serializable
data class CustomerCollectionHistoryEntry(
    val id: String,
    val kind: String,
    val at: String,
    val delivery: CustomerDeliveryWorkItemPayload? = null,
    val purchase: CustomerPurchaseActivityPayload? = null,
    val quickCollection: CustomerQuickCollectionPayload? = null,
    val shipment: StoreShipmentHistoryPayload? = null,
)
