/*
 * Handles closing tasks that are assigned to an account other than the caller. It offers delivery
 * and purchase previews, plus ending a task through the injected submitEnd. Each entry point
 * passes the task key through requireRealtimeUUID and checks the assignee with managedAssignee.
 * The end call also checks the task before submission and checks the returned task after it.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.EggApiCoreClient

class ManagedTaskForceStopRepository(
    private val api: EggApiClient,
    private val submitEnd: suspend (accountId: String, storeId: String, task: StoreTaskData) -> StoreTaskData,
) {
    suspend fun deliveryPreview(accountId: String, storeId: String, taskKey: String): DeliveryClosingData {
        // The cast throws ClassCastException when api is not an EggApiCoreClient.
        val coreApi = api as EggApiCoreClient
        val realtimeTaskId = requireRealtimeUUID(taskKey)
        coreApi.deliveryClosingPreview(realtimeTaskId).let { return it.toDeliveryClosingData(managedAssignee(accountId, it.task.assignedUserId), storeId, taskKey) }
    }

    suspend fun purchaseReview(accountId: String, storeId: String, taskKey: String): PurchaseClosingReview {
        val realtimeTaskId = requireRealtimeUUID(taskKey)
        api.purchaseClosingPreview(realtimeTaskId).let { return PurchaseClosingReview(it, it.validatePurchaseClosing(managedAssignee(accountId, it.task.assignedUserId), storeId, taskKey)) }
    }

    suspend fun end(accountId: String, storeId: String, task: StoreTaskData): StoreTaskData {
        // Only an IN_PROGRESS DELIVERY or PURCHASE task from the given store can be ended.
        require(task.storeId == storeId && task.taskType in setOf("DELIVERY", "PURCHASE") && task.status == "IN_PROGRESS")
        // The return value is ignored, so the call only checks the assignee.
        managedAssignee(accountId, task.assignedUserId)
        requireRealtimeUUID(task.taskKey)
        submitEnd(accountId, storeId, task).let {
            // The reply must describe the same task, store and assignee, and the task must now be
            // PENDING_REVIEW.
            require(it.taskKey == task.taskKey && it.storeId == storeId && it.assignedUserId == task.assignedUserId && it.status == "PENDING_REVIEW")
            return it
        }
    }

    // The task must be assigned to someone other than the current account.
    private fun managedAssignee(accountId: String, assignee: String): String {
        // A blank assignee fails here, and so does an assignee equal to the caller's account.
        require(assignee.isNotBlank() && assignee != accountId) { "PURCHASE_CLOSING_CHANGED" }
        return assignee
    }
}
