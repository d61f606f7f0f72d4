/*
 * Carries one purchase closing preview as a kotlinx.serialization payload, with a store task's box
 * and order counts, text money amounts, and nested lists plus blockers.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Every nested payload type must also be serializable. Because stoppedAt has a default, it may be
 * missing from incoming data and then decodes as null.
 */
@Serializable
data class PurchaseClosingPreviewPayload(
    val task: StoreTaskPayload,
    val snapshotAt: String,
    val businessTimezone: String,
    val contentVersion: String,
    val initialEmptyBoxes: Int,
    val initialCashAmount: String,
    val completedOrders: Int,
    val completedCustomers: Int,
    val receivedBoxes: Int,
    val returnedEmptyBoxes: Int,
    val paidAmount: String,
    val pendingAmount: String,
    val ledgerAmount: String,
    val temporaryIncome: String,
    val temporaryExpense: String,
    val temporaryBalances: List<StoreTaskTemporaryBalancePayload>,
    val adjustments: List<PurchaseClosingAdjustmentPayload>,
    val payments: List<PurchaseClosingPaymentPayload>,
    val customers: List<PurchaseClosingCustomerPayload>,
    val blockers: PurchaseClosingBlockers,
    val stoppedAt: String? = null
)
