/*
 * Holds one store customer's full record as an immutable value: a nested summary plus contact,
 * location, pricing, delivery, payment and image details, and flags for automatic orders,
 * estimates, production and change approval.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerHistorySummaryPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerPaymentOptionPayload
import java.math.BigDecimal

/**
 * Fields from historySummary onward have defaults, so callers may omit them: addressSource becomes
 * MANUAL, the four auto flags true and both approval flags false. As a data class, copy() yields
 * an edited instance, and equality compares every field.
 */
data class StoreCustomerDetail(
    val summary: StoreCustomerSummary,
    val contactName: String,
    val contactPhone: String,
    val address: String,
    val latitude: BigDecimal?,
    val longitude: BigDecimal?,
    val priceFluctuation: BigDecimal,
    val cumulativeBreakage: BigDecimal,
    val settlementMethod: String,
    val deliveryIntervalDays: Int?,
    val boxesPerDelivery: Long?,
    val dailyExpectedProduction: Long?,
    val preferredPaymentMethod: String?,
    val paymentMethods: List<StoreCustomerPaymentMethod>,
    val images: List<StoreCustomerImage>,
    val userRemark: String,
    val historySummary: CustomerHistorySummaryPayload? = null,
    val creationOnly: Boolean = false,
    val addressSource: String = "MANUAL",
    val locationAddress: String = "",
    val nextDeliveryDate: String? = null,
    val lastPaymentDate: String? = null,
    val lastPaymentMethodName: String? = null,
    val lastPaymentAmount: BigDecimal? = null,
    val lastPurchaseDate: String? = null,
    val additionalPaymentMethods: List<StoreCustomerPaymentOptionPayload> = emptyList(),
    val storePaymentDefaultKey: String? = null,
    val autoDeliveryOrderEnabled: Boolean = true,
    val autoDeliveryEstimateEnabled: Boolean = true,
    val autoPurchaseOrderEnabled: Boolean = true,
    val autoPurchaseProductionEnabled: Boolean = true,
    val requiresChangeApproval: Boolean = false,
    val changePendingReview: Boolean = false
)
