/*
 * Stops a purchase-closing task only after it has been checked twice. review fetches a preview
 * from the API and validates it against the account, store and task key. stopReviewed repeats the
 * review and compares the live task with that snapshot before ending it through realtime.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EggApiClient

class OnlinePurchaseClosingRepository(
  private val api: EggApiClient,
  private val realtime: StoreRealtimeRepository,
) {
  val managed = ManagedTaskForceStopRepository(api) { user, store, task ->
    realtime.updateTask(user, store, task, "PENDING_REVIEW", 100)
  }

  suspend fun review(
    accountId: String,
    storeId: String,
    taskKey: String,
  ): PurchaseClosingReview {
    val task = api.purchaseClosingPreview(taskKey)
    return PurchaseClosingReview(
      task,
      task.validatePurchaseClosing(accountId, storeId, taskKey),
    )
  }

  suspend fun stopReviewed(
    accountId: String,
    storeId: String,
    review: PurchaseClosingReview,
  ): StoreTaskData {
    val latest = review(accountId, storeId, review.task.taskKey)
    // Both the earlier and the fresh review must be ready and list the same accounts.
    if (!review.ready || !latest.ready || !review.sameAccounts(latest)) {
      throw IllegalStateException("PURCHASE_CLOSING_CHANGED")
    }
    val task = api.storeTask(review.task.taskKey)
    // The live task must still match the snapshot's store, assignee and version, or the stop
    // fails.
    if (task.storeId != storeId ||
      task.assignedUserId != accountId ||
      task.version != review.task.version
    ) {
      throw IllegalStateException("PURCHASE_CLOSING_CHANGED")
    }
    return realtime.endOnlineTask(accountId, storeId, review.task)
  }
}
