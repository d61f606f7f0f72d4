/*
 * Bundles what a task start needs: current-task recovery, store business data, delivery payment
 * readiness, any pending handover and the payment configuration.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PendingDeliveryHandoverPayload
import com.zendalia.deviceinfo.data.network.StorePaymentConfigurationPayload
import com.zendalia.deviceinfo.data.network.TaskStartContextPayload
import java.time.Instant
import java.time.LocalDate

data class TaskStartContextData(
    val recovery: CurrentTaskRecovery?,
    val business: StoreBusinessProcessData?,
    val deliveryPaymentReady: Boolean?,
    val pendingHandover: PendingDeliveryHandoverPayload? = null,
    val paymentConfiguration: StorePaymentConfigurationPayload? = null,
)

/*
 * Checks a task-start payload from the server against the account, store and task type it was
 * requested for, and turns it into a ValidatedTaskStartContext. A payload has one of two shapes. A
 * recovery shape carries a pending task and its store and excludes everything else. A fresh shape
 * may restore a running business process with its payment and handover data. Every check uses
 * require, requireNotNull or a parse call, so any mismatch throws instead of returning partial
 * data.
 */
internal fun validateTaskStartContext(
    payload: TaskStartContextPayload,
    accountId: String,
    storeId: String,
    taskType: String
): ValidatedTaskStartContext {
    require(taskType in setOf("DELIVERY", "PURCHASE"))
    // toLong throws on non-numeric ids, and zero or negative ids fail the require.
    require(accountId.toLong() > 0L && storeId.toLong() > 0L)
    require(
        payload.userId == accountId &&
            payload.storeId == storeId &&
            payload.taskType == taskType
    )
    // The parse results are discarded; these two calls only reject malformed date and timestamp
    // strings.
    LocalDate.parse(payload.businessDate)
    Instant.parse(payload.snapshotAt)
    val recovery = payload.recovery
    // A recovery payload must not also carry business, payment readiness or handover data.
    if (recovery != null) {
        require(
            payload.business == null &&
                payload.deliveryPaymentReady == null &&
                payload.pendingHandover == null
        )
        val task = requireNotNull(recovery.task)
        val store = requireNotNull(recovery.store)
        require(
            store.id.toLong() > 0L &&
                store.id == task.storeId &&
                store.name.isNotBlank() &&
                store.role in setOf("", "OWNER", "EMPLOYEE") &&
                task.status in setOf("PENDING", "IN_PROGRESS")
        )
        task.businessProcessKey.requireRealtimeUUID()
        // The recovery result holds the task and store and leaves the business fields null.
        return ValidatedTaskStartContext(
            task = task.toCache(accountId, store.id, task.businessProcessKey),
            store = store,
            business = null,
            deliveryPaymentReady = null
        )
    }
    val restored = payload.business?.let {
        require(it.id.toLong() > 0L)
        it.processKey.requireRealtimeUUID()
        StoreBusinessProcessData(
            id = it.id,
            processKey = it.processKey,
            storeId = storeId,
            status = "RUNNING",
            startedAtEpochMillis = Instant.parse(it.startedAt).toEpochMilli(),
            closedAtEpochMillis = null
        )
    }
    // Payment readiness must be present exactly when a business was restored for a DELIVERY task,
    // so a restored PURCHASE that sends it fails.
    require((payload.deliveryPaymentReady != null) == (restored != null && taskType == "DELIVERY"))
    // A handover is only accepted on a restored delivery with at least one receipt.
    payload.pendingHandover?.let { handover ->
        require(
            taskType == "DELIVERY" &&
                restored != null &&
                handover.receipts.isNotEmpty()
        )
        validateEmployeeTripReceipts(handover.receipts)
        require(
            handover.receipts.all { receipt ->
                receipt.id.isNotBlank() &&
                    receipt.parts.all { it.paymentMethodName.isNotBlank() }
            }
        )
        // compareTo is used instead of equals so that amounts like 10.0 and 10.00 still match.
        require(
            handover.receipts.sumOf { it.amount.toBigDecimal() }
                .compareTo(handover.totalAmount.toBigDecimal()) == 0
        )
    }
    return ValidatedTaskStartContext(
        task = null,
        store = null,
        business = restored,
        deliveryPaymentReady = payload.deliveryPaymentReady,
        pendingHandover = payload.pendingHandover,
        paymentConfiguration = payload.paymentConfiguration
    )
}
