/*
 * Links the delivery home page to actions on the current delivery task. Starting and stopping
 * delivery, temporary balance entries and preparation changes all go through the realtime
 * coordinator, which is read again on each call from its provider. A temporary balance first
 * checks that the task's carried change is usable, then shows an entry dialog whose result is sent
 * for the same task. After a successful send, the customer worklist is refreshed.
 */
package com.zendalia.deviceinfo

import android.app.Activity

import com.zendalia.deviceinfo.data.StoreTaskTemporaryBalanceInput
import com.zendalia.deviceinfo.ui.DeliveryHomePageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.TemporaryBalanceDialog
import com.zendalia.deviceinfo.ui.TemporaryBalanceType

import java.math.BigDecimal

/** Connects the delivery home page to the currently selected delivery task. */
internal class MainDeliveryActions(
    private val activity: Activity,
    private val temporaryBalanceDialog: TemporaryBalanceDialog,
    private val sessionAccessController: MainSessionAccessController,
    private val deliveryHomePageView: DeliveryHomePageView,
    private val isDeliveryRunning: () -> Boolean,
    private val realtimeCoordinator: () -> MainRealtimeUiCoordinator,
    private val onAddCustomer: () -> Unit,
    private val showMessage: (Int, MessageType) -> Unit,
    private val refreshCustomerWorklist: (Boolean, (Boolean) -> Unit) -> Unit,
) {
    /** Builds page-title actions from the delivery home page's current refresh behavior. */
    fun createTitleActions(): List<PageTitleAction> {
        // The refresh action calls beginTitleRefresh on the delivery home page.
        return listOf(PageTitleAction(
            iconRes = R.drawable.ic_action_refresh,
            tintColorRes = R.color.navigation_unselected,
            label = activity.getString(R.string.action_refresh),
            onClick = deliveryHomePageView::beginTitleRefresh,
        ))
    }

    fun toggleRunning() {
        // Asks for the opposite of the current running state, so each call toggles delivery.
        realtimeCoordinator().requestTaskState("DELIVERY", !isDeliveryRunning())
    }

    fun openAddCustomer() {
        onAddCustomer()
    }

    fun openTemporaryBalance() {
        realtimeCoordinator().withCurrentDeliveryTask { task ->
            val carriedChange = task.carriedChangeAmount?.toBigDecimalOrNull()
            // Carried change that is missing, not a number or below zero is reported as a changed
            // task, and no dialog is shown.
            if (carriedChange == null || carriedChange < BigDecimal.ZERO) {
                showMessage(R.string.temporary_balance_task_changed, MessageType.WARNING)
                return@withCurrentDeliveryTask
            }
            // The checked carried change is given to the entry dialog before any entry is made.
            temporaryBalanceDialog.showEntry(carriedChange) { entry ->
                realtimeCoordinator().submitDeliveryTemporaryBalance(
                    task,
                    StoreTaskTemporaryBalanceInput(
                        clientRequestId = entry.clientRequestId,
                        type = if (entry.type == TemporaryBalanceType.EXPENSE) "EXPENSE" else "INCOME",
                        purpose = entry.purpose,
                        amount = entry.amount.toPlainString(),
                        remark = entry.remark,
                    ),
                    onFinished = { success ->
                        temporaryBalanceDialog.finishSubmission(success)
                        if (success) {
                            // The refresh's completion result is ignored here.
                            refreshCustomerWorklist(false) { }
                        }
                    },
                )
            }
        }
    }

    fun openReplenishmentAdjustment() {
        realtimeCoordinator().requestDeliveryPreparationAdjustment()
    }

    /** Refreshes both the home-page content and the customer worklist. */
    fun refreshFromPull(onFinished: (Boolean) -> Unit) {
        // The page refresh and the worklist refresh both run inside one DELIVERY task operation,
        // and only the worklist refresh reports completion through onFinished.
        sessionAccessController.runTaskOperation("DELIVERY") {
            deliveryHomePageView.refreshContent()
            refreshCustomerWorklist(false, onFinished)
        }
    }
}
