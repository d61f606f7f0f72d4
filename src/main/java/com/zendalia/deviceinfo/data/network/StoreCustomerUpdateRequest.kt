/*
 * Holds the request body for updating a store customer: profile, balances, payment methods,
 * delivery settings and automation flags, carried in one immutable data class that
 * kotlinx.serialization encodes.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
data class StoreCustomerUpdateRequest(
    val name: String,
    val groupId: String? = null,
    val contactName: String,
    val contactPhone: String,
    val address: String,
    @Transient val locationRefreshRequested: Boolean = false,
    @Transient val locationAddressAttempted: Boolean = false,
    val addressEdited: Boolean? = null,
    val locationAddress: CustomerLocationAddressPayload? = null,
    val location: StoreCustomerLocationPayload? = null,
    val amountBalance: String,
    val emptyBoxBalance: Long,
    val depositBalance: String,
    val priceFluctuation: String,
    val settlementMethod: String,
    val deliveryIntervalDays: Int? = null,
    val boxesPerDelivery: Long? = null,
    val dailyExpectedProduction: Long? = null,
    val preferredPaymentMethod: String? = null,
    val paymentMethods: List<StoreCustomerPaymentMethodRequest> = emptyList(),
    val additionalPaymentMethods: List<StoreCustomerPaymentOptionRequest>? = null,
    val userRemark: String,
    val expectedProfileVersion: Long,
    val expectedBalanceVersion: Long,
    val deliveryOrderChange: CustomerDeliveryOrderChange? = null,
    val cumulativeBreakage: String? = null,
    val locationTaskKey: String? = null,
    val nextDeliveryDate: String? = null,
    val storePaymentDefault: StoreCustomerPaymentDefaultChange? = null,
    val autoDeliveryOrderEnabled: Boolean? = null,
    val autoDeliveryEstimateEnabled: Boolean? = null,
    val autoPurchaseOrderEnabled: Boolean? = null,
    val autoPurchaseProductionEnabled: Boolean? = null,
)
