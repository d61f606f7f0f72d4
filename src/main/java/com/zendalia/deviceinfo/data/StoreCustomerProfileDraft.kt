/*
 * Holds a store customer's profile as one immutable value: contact details, address and
 * coordinates, delivery schedule, remark, and optional images, payment profile and address data.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderChange
import com.zendalia.deviceinfo.data.network.CustomerLocationAddressPayload
import java.math.BigDecimal

/**
 * The last six parameters default to null, so callers may omit them; being a data class, it
 * compares by value and supports copy for single-field changes.
 */
data class StoreCustomerProfileDraft(
    val contactName: String,
    val contactPhone: String,
    val address: String,
    val latitude: BigDecimal?,
    val longitude: BigDecimal?,
    val deliveryIntervalDays: Int?,
    val boxesPerDelivery: Long?,
    val userRemark: String,
    val deliveryOrderChange: CustomerDeliveryOrderChange? = null,
    val dailyExpectedProduction: Long? = null,
    val images: List<StoreCustomerImageDraft>? = null,
    val paymentProfile: StoreCustomerPaymentProfileDraft? = null,
    val addressEdited: Boolean? = null,
    val locationAddress: CustomerLocationAddressPayload? = null
)
