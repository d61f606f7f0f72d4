/*
 * Serializable record of one shipment to a store customer: box counts, prices and amounts held as
 * strings, payment details, balance versions before and after, and a nested inventory payload.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * No property has a default, so decoding fails unless every field is present;
 * StoreInventoryPayload must also be serializable.
 */
@Serializable
data class StoreShipmentPayload(
    val id: String,
    val storeId: String,
    val businessProcessId: String,
    val recordedByUserId: String,
    val clientRequestId: String,
    val customerId: String,
    val customerMode: String,
    val deliveredBoxes: Long,
    val returnedEmptyBoxes: Long,
    val baseDeliveryPrice: String,
    val customerPriceFluctuation: String,
    val deliveryUnitPrice: String,
    val automaticReceivableAmount: String,
    val receivableAmount: String,
    val paymentMethodKey: String,
    val paymentMethodType: String,
    val paymentMethodName: String,
    val paymentStatus: String,
    val version: Long,
    val balanceVersionBefore: Long,
    val balanceVersionAfter: Long,
    val inventory: StoreInventoryPayload,
    val createdAt: String
)
