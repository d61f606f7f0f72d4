/*
 * Bundles the checked inputs for starting a task and converts them into TaskStartContextData.
 * toData turns a cached task plus its store's id, name and role into a CurrentTaskRecovery, and
 * passes business, payment readiness, pending handover and payment configuration through
 * unchanged.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.local.StoreTaskCacheEntity
import com.zendalia.deviceinfo.data.network.PendingDeliveryHandoverPayload
import com.zendalia.deviceinfo.data.network.StoreAccessPayload
import com.zendalia.deviceinfo.data.network.StorePaymentConfigurationPayload

data class ValidatedTaskStartContext(
    val task: StoreTaskCacheEntity?,
    val store: StoreAccessPayload?,
    val business: StoreBusinessProcessData?,
    val deliveryPaymentReady: Boolean?,
    val pendingHandover: PendingDeliveryHandoverPayload? = null,
    val paymentConfiguration: StorePaymentConfigurationPayload? = null,
) {
    fun toData(): TaskStartContextData {
        // A cached task can only be recovered together with the store it belongs to.
        val recovery = task?.let {
            // Throws IllegalArgumentException when a task is cached but store is null; with no
            // task, store is never read.
            val store = requireNotNull(this.store)
            CurrentTaskRecovery(it.toData(), store.id, store.name, store.role)
        }
        return TaskStartContextData(
            recovery,
            business,
            deliveryPaymentReady,
            pendingHandover,
            paymentConfiguration,
        )
    }
}
