/*
 * Holds one preview of closing a delivery task as decoded from the network: the task, its first
 * loading snapshot, counts as Long, money amounts as strings, and the lists of payments,
 * replenishments, customers and employee receipts.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * When a field with a default is absent from the input, kotlinx.serialization fills in the empty
 * list or null. If any field without a default is missing, decoding fails.
 */
@Serializable
data class DeliveryClosingPreviewPayload(
    val task: StoreTaskPayload,
    val initialLoading: StoreTaskPreparationSnapshotPayload,
    val snapshotAt: String,
    val businessTimezone: String,
    val deliveredBoxes: Long,
    val completedOrders: Long,
    val completedCustomers: Long,
    val returnedEmptyBoxes: Long,
    val orderAmount: String,
    val receivedAmount: String,
    val pendingAmount: String,
    val ledgerAmount: String,
    val pendingOrders: Long,
    val temporaryIncome: String,
    val temporaryExpense: String,
    val temporaryBalances: List<StoreTaskTemporaryBalancePayload> = emptyList(),
    val nonCashReceivedAmount: String,
    val nonCashPendingAmount: String,
    val payments: List<DeliveryClosingPaymentPayload>,
    val replenishments: List<StoreTaskPreparationAdjustmentPayload> = emptyList(),
    val customers: List<DeliveryClosingCustomerPayload> = emptyList(),
    val blockers: DeliveryClosingBlockersPayload? = null,
    val employeeHandover: DeliveryEmployeeHandoverPayload? = null,
    val stoppedAt: String? = null,
    val employeeReceipts: List<EmployeeTripReceiptPayload> = emptyList(),
)
