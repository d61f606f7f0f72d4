/*
 * Holds one customer's summary as an immutable value: money balances as BigDecimal, empty boxes as
 * a Long count, optional ordering and delivery figures, separate profile and balance version
 * numbers, and any pending delivery or purchase task.
 */
package com.zendalia.deviceinfo.data

import java.math.BigDecimal

/**
 * Fields with defaults may be left out when constructing; updates go through copy, since every
 * property is a val.
 */
data class StoreCustomerSummary(
    val id: String,
    val customerType: String,
    val groupId: String?,
    val name: String,
    val hasLocation: Boolean,
    val amountBalance: BigDecimal,
    val emptyBoxBalance: Long,
    val depositBalance: BigDecimal,
    val lastOrderDate: String?,
    val orderQuantity: Long?,
    val deliveryIntervalDays: Int? = null,
    val boxesPerDelivery: Long? = null,
    val dailyExpectedProduction: Long? = null,
    val profileVersion: Long,
    val balanceVersion: Long,
    val pendingDeliveryTask: StorePendingCustomerDeliveryTask? = null,
    val pendingPurchaseTask: StorePendingCustomerPurchaseTask? = null,
    val deliveryOrder: Int? = null,
    val responsibleEmployeeNames: List<String> = emptyList(),
    val hasPendingCollection: Boolean = false,
    val canEmployeeCollect: Boolean = false,
)
