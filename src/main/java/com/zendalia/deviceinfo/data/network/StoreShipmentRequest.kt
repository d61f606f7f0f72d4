/*
 * Serializable request body for a store shipment, carrying delivered and returned box counts,
 * price and amounts as strings, a payment method key, and an optional customer id or new-customer
 * record.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Callers must supply the clientRequestId, box counts, price, payment key and receivable amount;
 * kotlinx.serialization leaves out default-valued fields when encoding unless encodeDefaults is
 * enabled.
 */
@Serializable
data class StoreShipmentRequest(
    val shipmentProtocolVersion: Int = 1,
    val expectedUserId: String = "",
    val expectedStoreId: String = "",
    val emptyBoxHandling: String? = null,
    val emptyBoxRemark: String = "",
    val amountHandling: String? = null,
    val amountRemark: String = "",
    val completionRemark: String = "",
    val clientRequestId: String,
    val customerId: String? = null,
    val newCustomer: StoreShipmentNewCustomerRequest? = null,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val expectedDeliveryUnitPrice: String,
    val paymentMethodKey: String,
    val receivableAmount: String,
)
