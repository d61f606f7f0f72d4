/*
 * Groups one business date's delivery work items into pending, pending-payment and completed-today
 * lists, plus replenishment adjustments and temporary balances that default to empty lists.
 */
package com.zendalia.deviceinfo.data

import java.time.LocalDate

data class CustomerDeliveryWorklistData(
    val businessDate: LocalDate,
    val pending: List<CustomerDeliveryWorkItemData>,
    val pendingPayment: List<CustomerDeliveryWorkItemData>,
    val completedToday: List<CustomerDeliveryWorkItemData>,
    val replenishmentAdjustments: List<DeliveryReplenishmentAdjustmentData> = emptyList(),
    val temporaryBalances: List<DeliveryTemporaryBalanceData> = emptyList()
)
