/*
 * Sends a reviewed revision of a delivery, built from the draft's allocated completion request
 * with its single payment cleared and replaced by the combined payments list and the runtime
 * allocation version.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryCombinedPayment
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft

internal suspend fun CustomerDeliveryRepository.reviewRevise(
    requestId: String,
    taskKey: String,
    draft: CustomerDeliveryCompletionDraft,
    version: Long,
    runtimeVersion: Long,
    payments: List<DeliveryCombinedPayment>
): CustomerDeliveryWorkItemData {
    // The request is built once per requestId so retries send the same body.
    val request = frozenCompletions.computeIfAbsent(requestId) {
        draft.allocatedCompletionRequest(
            requestId,
            version
        ).copy(
            expectedRuntimeTaskVersion = runtimeVersion,
            revisedPayments = payments
        )
    }
    // A reply for any other task key throws IllegalArgumentException.
    return api.reviewReviseDelivery(taskKey, request).toData(expectedStoreId).also {
        require(it.task.taskKey == taskKey)
    }
}
