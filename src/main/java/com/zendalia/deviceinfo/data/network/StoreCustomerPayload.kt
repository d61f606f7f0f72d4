/*
 * Describes one store customer as a flat serializable record: profile, balances, delivery and
 * purchase settings, payment options, images, pending tasks and review state, with nested payload
 * types for the structured parts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When decoded with kotlinx.serialization, a property with a default may be absent from the input
 * and takes that default, while id, storeId, customerType, name, hasLocation, the three balances,
 * both versions, status, createdAt, updatedAt, priceFluctuation and cumulativeBreakage have no
 * default and must be present or decoding fails. Amounts and dates stay as raw strings, with no
 * parsing or checking here. The four auto flags default to true, so a missing flag reads as
 * enabled, while every other Boolean defaults to false.
 */
@Serializable
data class StoreCustomerPayload(
    val requiresChangeApproval: Boolean = false,
    val changePendingReview: Boolean = false,
    val nextDeliveryDate: String? = null,
    val lastPaymentDate: String? = null,
    val lastPaymentMethodName: String? = null,
    val lastPaymentAmount: String? = null,
    val lastPurchaseDate: String? = null,
    val creationOnly: Boolean = false,
    val historySummary: CustomerHistorySummaryPayload? = null,
    val responsibleEmployeeNames: List<String> = emptyList(),
    val id: String,
    val storeId: String,
    val customerType: String,
    val groupId: String? = null,
    val name: String,
    val hasLocation: Boolean,
    val amountBalance: String,
    val emptyBoxBalance: Long,
    val depositBalance: String,
    val lastOrderDate: String? = null,
    val orderQuantity: Long? = null,
    val profileVersion: Long,
    val balanceVersion: Long,
    val status: String,
    val createdAt: String,
    val updatedAt: String,
    val contactName: String = "",
    val contactPhone: String = "",
    val address: String = "",
    val addressSource: String = "MANUAL",
    val locationAddress: String = "",
    val location: StoreCustomerLocationPayload? = null,
    val priceFluctuation: String,
    val cumulativeBreakage: String,
    val settlementMethod: String = "",
    val deliveryIntervalDays: Int? = null,
    val boxesPerDelivery: Long? = null,
    val dailyExpectedProduction: Long? = null,
    val preferredPaymentMethod: String? = null,
    val paymentMethods: List<StoreCustomerPaymentMethodPayload> = emptyList(),
    val additionalPaymentMethods: List<StoreCustomerPaymentOptionPayload> = emptyList(),
    val storePaymentDefaultKey: String? = null,
    val images: List<StoreCustomerImagePayload> = emptyList(),
    val userRemark: String = "",
    val pendingDeliveryTask: PendingCustomerDeliveryTaskPayload? = null,
    val pendingPurchaseTask: PendingCustomerPurchaseTaskPayload? = null,
    val deliveryOrder: Int? = null,
    val hasPendingCollection: Boolean = false,
    val canEmployeeCollect: Boolean = false,
    val autoDeliveryOrderEnabled: Boolean = true,
    val autoDeliveryEstimateEnabled: Boolean = true,
    val autoPurchaseOrderEnabled: Boolean = true,
    val autoPurchaseProductionEnabled: Boolean = true,
)
