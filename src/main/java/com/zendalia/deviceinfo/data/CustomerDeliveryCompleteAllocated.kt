/*
 * Completes a task from a UI draft, and caches the built request per request id in
 * frozenCompletions.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft

internal suspend fun CustomerDeliveryRepository.completeAllocated(taskKey: String,
    draft: CustomerDeliveryCompletionDraft,
    version: Long,
    requestId: String): CustomerDeliveryWorkItemData {
        // Retries with the same request id send the same request body.
        val request = frozenCompletions.computeIfAbsent(requestId) {
            // This runs only for a requestId that has no cached request, so a retry ignores any
            // later version or draft edit.
            draft.allocatedCompletionRequest(requestId, version)
        }
        return api.completeCustomerDeliveryTask(taskKey, request).toData(expectedStoreId)
    }
