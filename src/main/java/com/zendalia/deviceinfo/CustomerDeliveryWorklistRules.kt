/*
 * Computes delivery progress and reshapes customer delivery worklists, always returning new values
 * and never changing the inputs. Progress treats customers awaiting payment as completed unless
 * the caller says the completed count already includes them. Payment options always begin with
 * cash. Completing a delivery moves that customer's item into the pending-payment list. Scoping
 * keeps only the payment, completed, adjustment and balance rows that belong to the active task
 * and delivery process.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.CustomerDeliveryWorkItemData
import com.zendalia.deviceinfo.data.CustomerDeliveryWorklistData
import com.zendalia.deviceinfo.data.DeliveryReplenishmentAdjustmentData
import com.zendalia.deviceinfo.data.DeliveryTemporaryBalanceData
import com.zendalia.deviceinfo.data.StorePaymentMethodData
import com.zendalia.deviceinfo.ui.DeliveryPaymentMethodOption

private const val DELIVERY_PROGRESS_MAX_PERCENT = 100L

internal fun calculateDeliveryActivityProgress(
    taskKey: String,
    pendingCustomerCount: Int,
    pendingPaymentCustomerCount: Int,
    completedCustomerCount: Int,
    completedIncludesPending: Boolean = false,
): DeliveryActivityProgressOverride {
    require(taskKey.isNotBlank()) { "送货任务 KEY 不能为空" }
    require(pendingCustomerCount >= 0 && pendingPaymentCustomerCount >= 0 && completedCustomerCount >= 0) {
        "送货工作列表数量不能小于 0"
    }
    // Example: 3 pending, 2 pending payment and 5 completed, with completedIncludesPending false,
    // gives completed 7, total 10, percent 70 and status IN_PROGRESS.
    val completed = completedCustomerCount +
        if (completedIncludesPending) 0 else pendingPaymentCustomerCount
    val total = pendingCustomerCount + completed
    val percent = if (total == 0) {
        0
    } else {
        (completed * DELIVERY_PROGRESS_MAX_PERCENT / total).toInt()
    }
    val status = when {
        // This check comes first, so an empty worklist reads DEPARTED rather than PENDING_RETURN.
        total == 0 || completed == 0 -> "DEPARTED"
        completed >= total -> "PENDING_RETURN"
        else -> "IN_PROGRESS"
    }
    return DeliveryActivityProgressOverride(
        taskKey = taskKey,
        completedCustomerCount = completed,
        targetCustomerCount = total,
        progress = percent,
        activityStage = status,
    )
}

internal fun buildDeliveryPaymentMethodOptions(
    methods: List<StorePaymentMethodData>,
): List<DeliveryPaymentMethodOption> = listOf(
    DeliveryPaymentMethodOption(key = "CASH", name = "现金", type = "CASH"),
) + methods.asSequence()
    .filter { it.enabled && it.available }
    .distinctBy { it.key }
    .map { method ->
        DeliveryPaymentMethodOption(method.key, method.name, method.type)
    }
    .toList()

internal fun mergeCompletedDeliveryIntoWorklist(
    worklist: CustomerDeliveryWorklistData,
    completedItem: CustomerDeliveryWorkItemData,
): CustomerDeliveryWorklistData {
    // Each failed precondition throws IllegalArgumentException, so only a delivered item whose
    // payment is pending can be merged.
    val result = requireNotNull(completedItem.result) { "完成送货结果不能为空" }
    require(completedItem.task.status == "DELIVERED") { "完成送货任务状态必须为 DELIVERED" }
    require(result.paymentStatus == "PENDING") { "完成送货结果必须先进入待收款" }
    val taskKey = completedItem.task.taskKey
    // The task is removed from all three lists first, so the customer ends up exactly once, at the
    // end of pendingPayment, even if an item for it was already there.
    val withoutCustomer = worklist.copy(
        pending = worklist.pending.filterNot { it.task.taskKey == taskKey },
        pendingPayment = worklist.pendingPayment.filterNot { it.task.taskKey == taskKey },
        completedToday = worklist.completedToday.filterNot { it.task.taskKey == taskKey },
    )
    return withoutCustomer.copy(
        pendingPayment = withoutCustomer.pendingPayment + completedItem,
    )
}

internal fun scopeDeliveryWorklistToTask(
    worklist: CustomerDeliveryWorklistData,
    activeTaskKey: String?,
    activeDeliveryProcessKey: String?,
): CustomerDeliveryWorklistData {
    val taskKey = activeTaskKey?.takeIf(String::isNotBlank)
    val processKey = activeDeliveryProcessKey?.takeIf(String::isNotBlank)
    // A blank key counts as absent, and without both keys every list except pending is cleared.
    if (taskKey == null || processKey == null) {
        return worklist.copy(
            pendingPayment = emptyList(),
            completedToday = emptyList(),
            replenishmentAdjustments = emptyList(),
            temporaryBalances = emptyList(),
        )
    }
    return worklist.copy(
        pendingPayment = worklist.pendingPayment.filter {
            // Items with no result drop out, because a null deliveryProcessKey never equals the
            // non-null processKey.
            it.result?.deliveryProcessKey == processKey
        },
        completedToday = worklist.completedToday.filter {
            it.result?.deliveryProcessKey == processKey
        },
        replenishmentAdjustments = worklist.replenishmentAdjustments.filter {
            it.taskKey == taskKey
        },
        temporaryBalances = worklist.temporaryBalances.filter {
            it.taskKey == taskKey
        },
    )
}
