/*
 * Holds a kotlinx-serializable snapshot of one user's task-start context at a store, with optional
 * recovery, business, payment-configuration and pending-handover data.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * With default Json settings, recovery and business must appear in the input even when null, while
 * defaulted fields that are absent decode as null, false or 0.
 */
@Serializable
data class TaskStartContextPayload(
    val storeId: String,
    val userId: String,
    val taskType: String,
    val businessDate: String,
    val snapshotAt: String,
    val recovery: CurrentUserTaskPayload?,
    val business: TaskStartBusinessPayload?,
    val deliveryPaymentReady: Boolean? = null,
    val paymentConfiguration: StorePaymentConfigurationPayload? = null,
    val paymentConfigurationUnchanged: Boolean = false,
    val paymentConfigurationVersion: Long = 0,
    val pendingHandover: PendingDeliveryHandoverPayload? = null
)
