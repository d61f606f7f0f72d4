/*
 * Drives a purchase-closing review in a detail page. show loads a review for a PURCHASE task
 * through loadReview, and the page opens only once the first load succeeds; until then, failures
 * appear in a dialog. Once the page is open, it renders either the review or an inline failure
 * screen with a retry. confirm reloads the review and calls endTask only if the task is still
 * pending or in progress, ready, and has the same accounts. key, review, pageOpened, submitting
 * and job are shared by every coroutine on the main dispatcher, and close resets them.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.data.PurchaseClosingReview
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import com.zendalia.deviceinfo.ui.ActionMessageDialog
import com.zendalia.deviceinfo.ui.ActionMessageDialogConfig
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.DialogButtonSet
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import com.zendalia.deviceinfo.ui.PurchaseClosingPageView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class PurchaseClosingPageCoordinator(
    private val context: Context,
    private val detailPage: DetailPageView,
    private val loadReview: suspend (String) -> PurchaseClosingReview,
    private val endTask: suspend (PurchaseClosingReview) -> Unit,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
    private val showMessage: (Int, MessageType) -> Unit
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. Main.immediate lets UI calls
     * run straight away when already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val messageDialog = ActionMessageDialog(context)
    /**
     * A non-null key means a task is targeted, and it gates show and dismissIfOpen.
     */
    private var key: String? = null
    private var review: PurchaseClosingReview? = null
    private var pageOpened = false
    /**
     * While true, reload returns early and both bottom actions are disabled.
     */
    private var submitting = false
    private var job: Job? = null

    fun show(task: StoreTaskData) {
        // A second show is ignored while a task is targeted or the preflight dialog is visible.
        if (key != null || messageDialog.isShowing) return
        // Other task types throw IllegalArgumentException before key is set, so no state changes.
        require(task.taskType == "PURCHASE")
        key = task.taskKey
        showMessage(R.string.purchase_closing_loading, MessageType.TIP)
        reload()
    }

    /**
     * Returns true whenever a task is targeted, so a back press counts as handled even while
     * submitting, when the page stays open.
     */
    fun dismissIfOpen(): Boolean {
        val hasTarget = key != null
        if (hasTarget) {
            if (submitting) {
                showMessage(R.string.purchase_closing_submitting, MessageType.TIP)
            } else {
                close()
            }
        }
        return hasTarget
    }

    private fun reload() {
        val target = key ?: return
        if (submitting) return
        // Cancelling the previous load and clearing review keep a stale result from rendering and
        // leave confirm with nothing to submit.
        job?.cancel()
        review = null
        // Confirm is disabled for as long as the load runs.
        if (pageOpened) detailPage.showBottomActions(actions(false))
        job = scope.launch {
            try {
                val next = loadReview(target)
                // Ignore results for a task that is no longer shown
                if (key != target) return@launch
                // A mismatched key is raised as PURCHASE_CLOSING_CHANGED, which failureMessage
                // maps to purchase_closing_changed.
                if (next.task.taskKey != target) {
                    throw IllegalArgumentException("PURCHASE_CLOSING_CHANGED")
                }
                // Any status other than PENDING or IN_PROGRESS ends the flow with a tip instead of
                // rendering.
                if (next.task.status !in setOf("PENDING", "IN_PROGRESS")) {
                    showMessage(R.string.purchase_closing_inactive, MessageType.TIP)
                    close()
                    return@launch
                }
                review = next
                // onOpen fires once per open cycle, because close resets pageOpened.
                if (!pageOpened) {
                    pageOpened = true
                    onOpen()
                }
                renderReview(next)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (key != target) return@launch
                // Failures after the page opened render inline; before that, they go to a dialog.
                if (pageOpened) {
                    renderFailure(failureMessage(error, false))
                } else {
                    showPreflightFailure(error)
                }
            }
        }
    }

    /**
     * With no page open yet, the dialog's confirm retries through reload and its back button
     * abandons the task through close.
     */
    private fun showPreflightFailure(error: Exception) {
        messageDialog.showMessage(
            ActionMessageDialogConfig(
                type = MessageType.WARNING,
                message = context.getString(failureMessage(error, false)),
                buttonSet = DialogButtonSet.BACK_CONFIRM,
                onConfirm = { reload() },
                onCancel = { close() },
                confirmLabel = context.getString(R.string.delivery_closing_retry)
            )
        )
    }

    /**
     * Only a loaded, ready review can be submitted, and only one submit runs at a time.
     */
    private fun confirm() {
        val current = review ?: return
        if (submitting || !current.ready) return
        submitting = true
        detailPage.showBottomActions(actions(false))
        job = scope.launch {
            // Lets failureMessage tell failures before endTask from failures during it. An unknown
            // error after this is set yields purchase_closing_submit_failed; before it,
            // purchase_closing_failed.
            var submitStarted = false
            try {
                // Re-check the latest state before ending the task
                val fresh = loadReview(current.task.taskKey)
                if (fresh.task.taskKey != current.task.taskKey) {
                    throw IllegalArgumentException("PURCHASE_CLOSING_CHANGED")
                }
                if (fresh.task.status !in setOf("PENDING", "IN_PROGRESS")) {
                    submitting = false
                    showMessage(R.string.purchase_closing_inactive, MessageType.TIP)
                    close()
                    return@launch
                }
                // A review that is no longer ready is re-rendered, which leaves confirm disabled.
                if (!fresh.ready) {
                    submitting = false
                    review = fresh
                    renderReview(fresh)
                    return@launch
                }
                // If sameAccounts reports a difference, the fresh review is shown with a warning
                // and the user must confirm again.
                if (!current.sameAccounts(fresh)) {
                    review = fresh
                    submitting = false
                    renderReview(fresh)
                    showMessage(R.string.purchase_closing_changed, MessageType.WARNING)
                    return@launch
                }
                submitStarted = true
                endTask(fresh)
                submitting = false
                showMessage(R.string.purchase_closing_stopped, MessageType.TIP)
                close()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // submitting is cleared before reload, which would otherwise return early.
                submitting = false
                showMessage(failureMessage(error, submitStarted), MessageType.WARNING)
                reload()
            }
        }
    }

    /**
     * The actions are rebuilt on each render, so their enabled flags reflect submitting at that
     * moment.
     */
    private fun actions(ready: Boolean): List<DetailPageBottomAction> = listOf(
        DetailPageBottomAction(
            text = context.getString(R.string.action_back),
            onClick = { dismissIfOpen() },
            secondary = true,
            enabled = !submitting
        ),
        DetailPageBottomAction(
            text = context.getString(R.string.delivery_closing_confirm),
            onClick = { confirm() },
            primary = true,
            enabled = ready && !submitting
        )
    )

    /**
     * Each render replaces the page content, and the refresh header action triggers reload.
     */
    private fun renderReview(value: PurchaseClosingReview) {
        detailPage.showPage(
            title = context.getString(R.string.purchase_closing_title),
            content = PurchaseClosingPageView(context = context, review = value),
            titleActions = listOf(
                PageTitleAction(
                    iconRes = R.drawable.ic_action_refresh,
                    tintColorRes = R.color.accent,
                    label = context.getString(R.string.delivery_closing_refresh),
                    onClick = { reload() }
                )
            ),
            bottomActions = actions(value.ready),
            onBack = { dismissIfOpen() }
        )
    }

    private fun renderFailure(message: Int) {
        // The failure screen is built in code, and its retry button calls reload.
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(TextView(context).apply {
                setText(message)
                textSize = 15f
                gravity = Gravity.CENTER
            })
            addView(Button(context).apply {
                setText(R.string.delivery_closing_retry)
                setOnClickListener { reload() }
            })
        }
        detailPage.showPage(
            title = context.getString(R.string.purchase_closing_title),
            content = content,
            bottomActions = actions(false),
            onBack = { dismissIfOpen() }
        )
    }

    /**
     * The code comes from ApiException.code, or else from the exception message, so the
     * IllegalArgumentException thrown in this class maps by its message. ApiNetworkException is
     * checked first, regardless of its code.
     */
    private fun failureMessage(error: Exception, submittingTask: Boolean): Int {
        if (error is ApiNetworkException) return R.string.purchase_stop_network_required
        val code = (error as? ApiException)?.code ?: error.message
        return when (code) {
            "UNAUTHORIZED", "AUTH_REQUIRED", "SESSION_EXPIRED", "SESSION_REPLACED",
            "PURCHASE_STOP_AUTH_REQUIRED" -> R.string.purchase_stop_auth_required
            "EMPLOYEE_ACCESS_DENIED" -> R.string.purchase_stop_auth_required
            "ONLINE_IDENTITY_REQUIRED" -> R.string.purchase_stop_auth_required
            "PURCHASE_CLOSING_CHANGED", "TASK_VERSION_CONFLICT" -> R.string.purchase_closing_changed
            "PURCHASE_STOP_SYNC_PENDING" -> R.string.purchase_closing_unconfirmed_data
            "PURCHASE_PENDING_RECEIPTS" -> R.string.purchase_stop_pending_receipts
            "PURCHASE_STOP_CONFLICT" -> R.string.purchase_stop_conflict
            "PURCHASE_STOP_BUSINESS_NOT_RUNNING" -> R.string.purchase_closing_business_not_running
            "PURCHASE_STOP_NETWORK_REQUIRED", "ONLINE_NETWORK_REQUIRED", "REALTIME_CONNECTION_REQUIRED", "网络不可用" ->
                R.string.purchase_stop_network_required
            else -> if (submittingTask) {
                // submittingTask only changes this fallback; every known code maps the same way in
                // both phases.
                R.string.purchase_closing_submit_failed
            } else {
                R.string.purchase_closing_failed
            }
        }
    }

    /**
     * When called from inside the running job, cancelling that job is harmless because the caller
     * returns right after.
     */
    private fun close() {
        key = null
        review = null
        job?.cancel()
        job = null
        messageDialog.dismiss()
        // onClose is paired with an earlier onOpen and never fires for a task whose page never
        // opened.
        if (pageOpened) {
            pageOpened = false
            onClose()
        }
    }

    /**
     * Cancelling the scope stops any load or submit still running, and unlike close, this does not
     * call onClose.
     */
    fun release() {
        key = null
        review = null
        messageDialog.dismiss()
        scope.cancel()
    }
}
