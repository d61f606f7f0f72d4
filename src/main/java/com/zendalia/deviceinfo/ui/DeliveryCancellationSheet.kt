/*
 * Shows a choice panel for cancelling a pending delivery and, for STOP_AUTO, a confirmation dialog
 * before the action is reported. show() fills the panel from DeliveryCancellationAction and
 * reports the safe area through safeArea. A generation counter bumped by each show and dismiss
 * makes callbacks left over from earlier sessions return early. The responded flag ensures the
 * caller's chosen callback runs at most once per show.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.DeliveryCancellationAction

class DeliveryCancellationSheet(private val context: Context, private val safeArea: (Boolean) -> Unit) {
    private val panel = DeliveryCollectionMethodSheet(context)
    private val confirmation = ActionMessageDialog(context)
    private var generation = 0
    /**
     * show() returns early while this is true, so a second call during a session is ignored.
     */
    val isShowing: Boolean get() = panel.isShowing || confirmation.isShowing

    fun show(
        name: String,
        shared: Boolean,
        estimatedBoxes: Int? = null,
        intervalDays: Int? = null,
        chosen: (DeliveryCancellationAction) -> Unit
    ) {
        if (isShowing) return
        // Callbacks from an earlier show, or after one choice was made, are ignored.
        generation += 1; val expectedGeneration = generation; var responded = false
        // Declared locally so the confirmation's cancel can call it again with the same arguments;
        // it reads the shared generation and responded.
        fun openChoices(
            expectedGeneration: Int,
            name: String,
            estimatedBoxes: Int?,
            intervalDays: Int?,
            shared: Boolean,
            chosen: (DeliveryCancellationAction) -> Unit
        ) {
            if (expectedGeneration != generation || responded) return
            // Re-registered on each reopen so every dismissal of the panel reports the safe area
            // as hidden.
            panel.setOnDismissListener { safeArea(false) }
            panel.showActionChoices(
            title = "取消送货",
            summary = "$name · 待送货",
            facts = listOf("本次预计" to (estimatedBoxes?.let { "$it 箱" } ?: "—"), "原送货周期" to (intervalDays?.takeIf { it > 0 }?.let { "$it 天" } ?: "—")),
            note = "延期后，从实际送达日继续计算原周期。" + if (shared) "\n该操作将同步影响所有归属员工的待送列表。" else "",
            choices = DeliveryCancellationAction.entries.map { action ->
                val postpone = action == DeliveryCancellationAction.POSTPONE_1_DAY || action == DeliveryCancellationAction.POSTPONE_2_DAYS
                val stopAuto = action == DeliveryCancellationAction.STOP_AUTO
                DeliveryCollectionMethodSheet.ActionChoice(
                    action.name, action.title,
                    if (stopAuto) R.drawable.ic_delivery_cancel_auto else if (postpone) R.drawable.ic_delivery_postpone else R.drawable.ic_delivery_cancel_once,
                    if (stopAuto) "#C84348" else if (postpone) "#1976FF" else "#168C85",
                    if (stopAuto) "#FFF0EF" else if (postpone) "#E8F2FF" else "#EAF6EF",
                    if (postpone) if (action == DeliveryCancellationAction.POSTPONE_1_DAY) "1" else "2" else null
                ) {
                if (expectedGeneration != generation || responded) return@ActionChoice
                // STOP_AUTO is forwarded only on confirm. Cancelling the confirmation reopens the
                // choices through openChoices, whose guard stops the reopen after dismiss() or a
                // response.
                if (stopAuto) {
                    confirmation.showMessage(
                        ActionMessageDialogConfig(
                            type = MessageType.WARNING,
                            message = "确定取消“$name”的自动送货吗？\n\n本次送货将取消，后续不再自动发起。\n\n重新设置下次送货日期后，可恢复自动送货。",
                            buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                            confirmLabel = "确定取消",
                            cancelLabel = "暂不取消",
                            onConfirm = { chosen(action) },
                            onCancel = { openChoices(expectedGeneration, name, estimatedBoxes, intervalDays, shared, chosen) }
                        )
                    )
                } else { chosen(action) }
                }
            })
            safeArea(true)
        }
        // This wrapper re-checks the generation and sets responded before forwarding, so the
        // caller's callback runs once and never after dismiss().
        openChoices(expectedGeneration, name, estimatedBoxes, intervalDays, shared) { action -> if (expectedGeneration != generation || responded) return@openChoices; responded = true; chosen(action) }
    }

    /**
     * Bumping the generation first makes any callback still in flight return early before both
     * dialogs close.
     */
    fun dismiss() { generation += 1; panel.dismiss(); confirmation.dismiss(); safeArea(false) }
}
