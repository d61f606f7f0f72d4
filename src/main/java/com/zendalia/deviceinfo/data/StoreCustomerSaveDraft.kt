/*
 * Holds, as one immutable value, everything a store customer save needs: the edited profile and
 * balance fields, the edited payment-method and image drafts next to the original lists they were
 * made from, and two expected version numbers. Keeping the originals beside the drafts lets the
 * code that consumes this value compare the two.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import com.zendalia.deviceinfo.data.network.CustomerLocationAddressPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerPaymentDefaultChange
import java.math.BigDecimal

/**
 * Being a data class, equality and copy() cover every property, lists included, so copy() can
 * change one field and keep the rest. Each field after expectedBalanceVersion has a default (null,
 * or false for locationChanged), so callers may omit them.
 */
data class StoreCustomerSaveDraft(
    val customerId: String,
    val groupId: String?,
    val name: String,
    val contactName: String,
    val contactPhone: String,
    val address: String,
    val latitude: BigDecimal?,
    val longitude: BigDecimal?,
    val amountBalance: BigDecimal,
    val emptyBoxBalance: Long,
    val depositBalance: BigDecimal,
    val priceFluctuation: BigDecimal,
    val settlementMethod: String,
    val deliveryIntervalDays: Int?,
    val boxesPerDelivery: Long?,
    val dailyExpectedProduction: Long?,
    val preferredPaymentMethod: String?,
    val paymentMethods: List<StoreCustomerPaymentMethodDraft>,
    val originalPaymentMethods: List<StoreCustomerPaymentMethod>,
    val images: List<StoreCustomerImageDraft>,
    val originalImages: List<StoreCustomerImage>,
    val userRemark: String,
    val expectedProfileVersion: Long,
    val expectedBalanceVersion: Long,
    val deliveryOrderChange: CustomerDeliveryOrderChange? = null,
    val cumulativeBreakage: BigDecimal? = null,
    val locationChanged: Boolean = false,
    val locationTaskKey: String? = null,
    val nextDeliveryDate: String? = null,
    val storePaymentDefault: StoreCustomerPaymentDefaultChange? = null,
    val autoDeliveryOrderEnabled: Boolean? = null,
    val autoDeliveryEstimateEnabled: Boolean? = null,
    val autoPurchaseOrderEnabled: Boolean? = null,
    val autoPurchaseProductionEnabled: Boolean? = null,
    val addressEdited: Boolean? = null,
    val locationAddress: CustomerLocationAddressPayload? = null
)
