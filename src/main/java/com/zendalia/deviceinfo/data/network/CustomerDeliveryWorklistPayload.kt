/*
 * Holds one business date's delivery worklist as sent over the network, with work items split into
 * pending, awaiting-payment and completed-today lists, plus adjustments, temporary balances and
 * counts kept apart from the list sizes.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * With kotlinx.serialization, absent lists and completedOperationCount fall back to their
 * defaults, while a missing businessDate or any other count makes decoding fail.
 */
@Serializable
data class CustomerDeliveryWorklistPayload(
    val businessDate: String,
    val pending: List<CustomerDeliveryWorkItemPayload> = emptyList(),
    val pendingPayment: List<CustomerDeliveryWorkItemPayload> = emptyList(),
    val completedToday: List<CustomerDeliveryWorkItemPayload> = emptyList(),
    val replenishmentAdjustments: List<StoreTaskPreparationAdjustmentPayload> = emptyList(),
    val temporaryBalances: List<StoreTaskTemporaryBalancePayload> = emptyList(),
    val pendingCount: Int,
    val pendingPaymentCount: Int,
    val completedTodayCount: Int,
    val completedOperationCount: Int = 0
)
