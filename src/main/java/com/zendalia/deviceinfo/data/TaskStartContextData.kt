/*
 * Bundles what a task start needs: current-task recovery, store business data, delivery payment
 * readiness, any pending handover and the payment configuration.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PendingDeliveryHandoverPayload
import com.zendalia.deviceinfo.data.network.StorePaymentConfigurationPayload

internal data class TaskStartContextData(
    val recovery: CurrentTaskRecovery?,
    val business: StoreBusinessProcessData?,
    val deliveryPaymentReady: Boolean?,
    val pendingHandover: PendingDeliveryHandoverPayload? = null,
    val paymentConfiguration: StorePaymentConfigurationPayload? = null,
)
