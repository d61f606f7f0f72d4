/*
 * Serializable shipment-creation context holding store, delivery price, groups, payment setup and
 * customer options.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * An absent customer field decodes as null.
 */
@Serializable
data class ShipmentCreateContextPayload(
    val storeId: String,
    val deliveryPrice: String,
    val groups: List<ShipmentGroupPayload>,
    val paymentConfiguration: StorePaymentConfigurationPayload,
    val customers: ShipmentOptionsPayload,
    val customer: StoreCustomerPayload? = null
)
