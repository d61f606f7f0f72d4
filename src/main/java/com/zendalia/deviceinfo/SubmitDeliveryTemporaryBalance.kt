/*
 * Submits a temporary balance for a delivery task and reports the outcome as a user message and
 * through onFinished. It first checks the task against the coordinator's current account and store
 * as a DELIVERY product. Only then does it call the repository. onFinished receives true only
 * after the repository call returns.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.StoreTaskTemporaryBalanceInput
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.MessageType

import java.util.concurrent.CancellationException

internal suspend fun submitDeliveryTemporaryBalance(
    task: StoreTaskData,
    coordinator: MainRealtimeUiCoordinator,
    onFinished: (Boolean) -> Unit,
    input: StoreTaskTemporaryBalanceInput,
) {
        try {
            val blockedMessage = taskOperationBlockReason(
                task = task,
                accountId = coordinator.accountId,
                storeId = coordinator.storeId,
                taskType = "DELIVERY",
            )
            // A non-null reason means the task is blocked, so the repository is never called.
            if (blockedMessage != null) {
                coordinator.showMessage(blockedMessage, MessageType.WARNING)
                onFinished(false)
                return
            }
            coordinator.repository.createTaskTemporaryBalance(coordinator.accountId, coordinator.storeId, task, input)
            coordinator.showMessage(R.string.temporary_balance_submit_success, MessageType.TIP)
            onFinished(true)
        } catch (exception: Exception) {
            // Cancellation is rethrown so it keeps propagating, and onFinished is not called on
            // that path.
            if (exception is CancellationException) throw exception
            // Only ApiException codes pick a specific message; other exceptions and unknown codes
            // show the generic failure.
            coordinator.showMessage(
                when ((exception as? ApiException)?.code) {
                    "TASK_CARRIED_CASH_INSUFFICIENT" -> R.string.temporary_balance_cash_insufficient
                    "TASK_VERSION_CONFLICT" -> R.string.temporary_balance_task_changed
                    else -> R.string.temporary_balance_submit_failed
                },
                MessageType.WARNING,
            )
            onFinished(false)
        }
    }
