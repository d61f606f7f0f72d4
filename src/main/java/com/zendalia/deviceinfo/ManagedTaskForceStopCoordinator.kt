/*
 * Routes a store task to one of two closing-page flows, delivery or purchase, so the signed-in
 * account can force-stop a task held by another user. Both flows share one detail page and the
 * same open, close and message callbacks. Each flow loads its preview through the repository. On
 * execute, each flow ends the task and then invalidates store-scoped online data so store views
 * reload. Callers call show to open a flow, dismissIfOpen to close it and release when done.
 */
package com.zendalia.deviceinfo

import android.content.Context
import com.zendalia.deviceinfo.data.DeliveryClosingData
import com.zendalia.deviceinfo.data.ManagedTaskForceStopRepository
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.PurchaseClosingReview
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.MessageType

class ManagedTaskForceStopCoordinator(
    context: Context,
    private val accountId: String,
    private val storeId: String,
    detailPage: DetailPageView,
    private val repository: ManagedTaskForceStopRepository,
    canSubmit: () -> Boolean,
    onOpen: () -> Unit,
    onClose: () -> Unit,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    showMessage: (Int, MessageType) -> Unit
) {
    /**
     * The refresh runs only after end returns, so a thrown failure from end leaves store data
     * untouched.
     */
    private val delivery = DeliveryClosingPageCoordinator(
        context, storeId, detailPage,
        loadPreview = { taskId -> repository.deliveryPreview(accountId, storeId, taskId) },
        endTask = { task -> repository.end(accountId, storeId, task); refreshStore() },
        canSubmit, onOpen, onClose, onBottomSafeAreaVisibilityChanged, showMessage
    )
    private val purchase = PurchaseClosingPageCoordinator(
        context, detailPage,
        loadReview = { taskId -> repository.purchaseReview(accountId, storeId, taskId) },
        endTask = { review -> repository.end(accountId, storeId, review.task); refreshStore() },
        onOpen, onClose, showMessage
    )

    fun show(task: StoreTaskData) {
        // Only tasks of this store, assigned to some other non-blank user, go on; a task assigned
        // to accountId itself opens nothing.
        if (task.storeId != storeId || task.assignedUserId.isBlank() || task.assignedUserId == accountId) return
        // Task types other than the two literals fall through without any action.
        when (task.taskType) {
            "PURCHASE" -> purchase.show(task)
            "DELIVERY" -> delivery.show(task)
        }
    }

    /**
     * Short-circuits: delivery is asked only when purchase had nothing open; true means a page was
     * closed.
     */
    fun dismissIfOpen(): Boolean = purchase.dismissIfOpen() || delivery.dismissIfOpen()
    fun release() { purchase.release(); delivery.release() }

    private fun refreshStore() {
        OnlineDataSignals.invalidate(setOf(OnlineReadScope.STORE))
    }
}
