/*
 * Pairs a task's stop time with its delivery or purchase closing data, and compares two summaries
 * for display.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.DeliveryClosingPreviewPayload
import com.zendalia.deviceinfo.data.network.EggApiClient
import com.zendalia.deviceinfo.data.network.PurchaseClosingPreviewPayload
import java.time.Instant

data class TaskReviewSummary(
    val stoppedAt: Instant?,
    val delivery: DeliveryClosingData? = null,
    val purchase: PurchaseClosingReview? = null,
) {
    /**
     * True only when stop times match and both sides hold matching delivery accounts, or, failing
     * a delivery pair, matching purchase accounts; if neither holds closing data, the result is
     * false.
     */
    fun samePresentation(other: TaskReviewSummary): Boolean =
        stoppedAt == other.stoppedAt &&
            (
                if (delivery != null && other.delivery != null) {
                    delivery.sameAccounts(other.delivery)
                } else {
                    purchase != null && other.purchase != null && purchase.sameAccounts(other.purchase)
                }
                )
}

/*
 * Fetches a closing preview for a store task from the API and turns it into a TaskReviewSummary.
 * DELIVERY tasks use the delivery preview, and every other task type uses the purchase preview.
 * Each preview is converted using the task's assignee, store and key. It is then checked against
 * the requested task before the summary is built, so a mismatch throws rather than returning data
 * for another task.
 */
internal suspend fun EggApiClient.taskReviewSummary(
    task: StoreTaskData,
    storeId: String,
    history: Boolean = false,
): TaskReviewSummary? {
    // With history set, tasks of any status are previewed, and the flag is also passed on to the
    // preview call.
    if (!history && task.status != "PENDING_REVIEW") return null
    return if (task.taskType == "DELIVERY") {
        val payload: DeliveryClosingPreviewPayload = deliveryClosingPreview(task.taskKey, history)
        val closing = payload.toDeliveryClosingData(
            task.assignedUserId,
            storeId,
            task.taskKey,
        )
        // Runs before the summary is built, so a preview for another store, user, status or
        // version never reaches the caller.
        closing.task.checkIdentity(task, storeId)
        // The stop time is optional, but a present value that is not ISO-8601 makes Instant.parse
        // throw.
        TaskReviewSummary(
            stoppedAt = payload.stoppedAt?.let(Instant::parse),
            delivery = closing,
        )
    } else {
        val payload: PurchaseClosingPreviewPayload = purchaseClosingPreview(task.taskKey, history)
        val validated = payload.validatePurchaseClosing(
            task.assignedUserId,
            storeId,
            task.taskKey,
        )
        validated.checkIdentity(task, storeId)
        TaskReviewSummary(
            stoppedAt = payload.stoppedAt?.let(Instant::parse),
            purchase = PurchaseClosingReview(payload, validated),
        )
    }
}

// The previewed task must be the very task (and version) that was asked for.
private fun StoreTaskData.checkIdentity(expected: StoreTaskData, storeId: String) {
    // Any differing field, down to the version number, makes require throw
    // IllegalArgumentException.
    require(
        taskKey == expected.taskKey &&
            this.storeId == storeId &&
            taskType == expected.taskType &&
            assignedUserId == expected.assignedUserId &&
            status == expected.status &&
            version == expected.version,
    )
}
