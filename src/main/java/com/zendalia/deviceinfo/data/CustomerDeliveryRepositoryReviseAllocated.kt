/*
 * Revises an allocated delivery by sending the draft's allocated completion request at the given
 * version; a reply whose task key differs from taskKey throws IllegalArgumentException.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft

internal suspend fun CustomerDeliveryRepository.reviseAllocated(
    requestId: String,
    taskKey: String,
    draft: CustomerDeliveryCompletionDraft,
    version: Long
): CustomerDeliveryWorkItemData {
    return api.reviseDelivery(
        taskKey,
        draft.allocatedCompletionRequest(requestId, version)
    ).toData(expectedStoreId).also { require(it.task.taskKey == taskKey) }
}
