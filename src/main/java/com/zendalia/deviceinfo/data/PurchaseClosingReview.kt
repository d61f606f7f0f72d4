/*
 * Pairs a validated closing preview with its task. Two reviews count as the same accounts when
 * task key, content version and the stopBlockers results all match.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.PurchaseClosingPreviewPayload

data class PurchaseClosingReview(val payload: PurchaseClosingPreviewPayload, val task: StoreTaskData) {
    val ready: Boolean get() = stopBlockers().clear

    fun sameAccounts(other: PurchaseClosingReview): Boolean =
        task.taskKey == other.task.taskKey &&
            payload.contentVersion == other.payload.contentVersion &&
            stopBlockers() == other.stopBlockers()
}
