/*
 * Pairs a task's stop time with its delivery or purchase closing data, and compares two summaries
 * for display.
 */
package com.zendalia.deviceinfo.data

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
