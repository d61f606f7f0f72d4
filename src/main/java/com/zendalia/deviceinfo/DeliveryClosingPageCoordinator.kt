/*
 * Runs a full-page view for closing one delivery task of a single store. show opens it, and reload
 * fetches a preview through loadPreview, then renders either a status page or the preview with an
 * enabled confirm button. confirm fetches again, compares the accounts, then calls endTask.
 * taskKey marks the page as open, and every async result checks it before touching the UI, so
 * results for a closed or reopened task are dropped. submitting blocks reload, back and overflow
 * actions while an end request runs, and release cancels the scope with any running load or
 * submit.
 */
package com.zendalia.deviceinfo

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zendalia.deviceinfo.data.DeliveryClosingData
import com.zendalia.deviceinfo.data.StoreTaskData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.ui.DeliveryClosingPageView
import com.zendalia.deviceinfo.ui.DetailPageBottomAction
import com.zendalia.deviceinfo.ui.DetailPageOverflowAction
import com.zendalia.deviceinfo.ui.DetailPageView
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PageTitleAction
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DeliveryClosingPageCoordinator(
    private val context: Context,
    private val storeId: String,
    private val detailPage: DetailPageView,
    private val loadPreview: suspend (String) -> DeliveryClosingData,
    private val endTask: suspend (StoreTaskData) -> Unit,
    private val canSubmit: () -> Boolean,
    private val onOpen: () -> Unit,
    private val onClose: () -> Unit,
    private val onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val showMessage: (Int, MessageType) -> Unit
) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope, and Main.immediate runs the
     * launched code on the main thread, so the UI calls inside the coroutines need no thread
     * switch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Non-null exactly while the page is open, and cleared by close and release.
     */
    private var taskKey: String? = null
    /**
     * The last loaded preview with an active status; a reload uses it to decide between a full
     * loading page and keeping the current content.
     */
    private var preview: DeliveryClosingData? = null
    private var job: Job? = null
    private var submitting = false
    /**
     * True only between a successful load and the next reload, so confirm never acts on a preview
     * whose refresh is pending or failed.
     */
    private var verified = false

    fun show(task: StoreTaskData) {
        // A second call while open is ignored, even for a different task.
        if (taskKey != null) return
        // Throws IllegalArgumentException for a non-delivery task or another store's task, before
        // any state changes.
        require(task.taskType == "DELIVERY" && task.storeId == storeId)
        taskKey = task.taskKey
        onOpen()
        reload()
    }

    /**
     * Returns true when the page was open and the back request is consumed; during submission it
     * shows a tip and keeps the page open.
     */
    fun dismissIfOpen(): Boolean {
        val open = taskKey != null
        if (open) {
            if (submitting) {
                showMessage(R.string.delivery_closing_submitting, MessageType.TIP)
            } else {
                close()
            }
            return true
        }
        return false
    }

    /**
     * Unlike close, this does not call onClose.
     */
    fun release() {
        taskKey = null
        preview = null
        scope.cancel()
    }

    private fun reload() {
        val activeKey = taskKey ?: return
        // job is shared with confirm, so a reload during submission would cancel the end request.
        if (submitting) return
        verified = false
        job?.cancel()
        // The first load shows a loading page, while later reloads keep the shown preview but
        // disable confirm until the new data arrives.
        if (preview == null) renderStatus(R.string.delivery_closing_loading, false)
        else detailPage.showBottomActions(actions(false))
        job = scope.launch {
            try {
                val data = loadPreview(activeKey)
                // Drops the result if the page was closed, or reopened for another task, while
                // loading.
                if (taskKey != activeKey) return@launch
                // Only PENDING or IN_PROGRESS tasks can be closed; any other status warns and
                // closes the page.
                if (data.task.status !in setOf("PENDING", "IN_PROGRESS")) {
                    showMessage(R.string.delivery_closing_inactive, MessageType.WARNING)
                    close()
                    return@launch
                }
                preview = data
                verified = true
                renderPreview(data)
            } catch (error: Exception) {
                // Rethrowing lets a cancelled load end quietly instead of showing a failure.
                if (error is CancellationException) throw error
                if (taskKey != activeKey) return@launch
                // Without a preview, a failure page with retry is shown; otherwise the old preview
                // stays with confirm disabled.
                if (preview == null) {
                    renderStatus(R.string.delivery_closing_load_failed, true)
                } else {
                    detailPage.showBottomActions(actions(false))
                    showMessage(R.string.delivery_closing_load_failed, MessageType.WARNING)
                }
            }
        }
    }

    private fun renderStatus(messageRes: Int, showRetry: Boolean) {
        val container = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        container.addView(TextView(context).apply {
            setText(messageRes)
            textSize = 15f
            gravity = Gravity.CENTER
            setTextColor(context.getColor(R.color.secondary_text))
        })
        if (showRetry) {
            container.addView(Button(context).apply {
                setText(R.string.delivery_closing_retry)
                setOnClickListener { reload() }
            })
        }
        detailPage.showPage(
            title = context.getString(R.string.delivery_closing_title),
            content = container,
            titleActions = moreActions(),
            bottomActions = actions(false),
            onOnlineRefresh = ::reload,
            onBack = { dismissIfOpen() }
        )
    }

    /**
     * The only render that enables confirm.
     */
    private fun renderPreview(data: DeliveryClosingData) {
        detailPage.showPage(
            title = context.getString(R.string.delivery_closing_title),
            content = DeliveryClosingPageView(context, data, onBottomSafeAreaVisibilityChanged),
            titleActions = moreActions(),
            bottomActions = actions(true),
            onOnlineRefresh = ::reload,
            onBack = { dismissIfOpen() }
        )
    }

    private fun moreActions() = listOf(PageTitleAction(
        iconRes = R.drawable.ic_action_more,
        tintColorRes = R.color.card_background,
        label = "更多",
        onClick = {
            if (!submitting) {
                // While the menu is open, smart recovery checks submitting again when clicked.
                detailPage.toggleOverflowActions(listOf(
                    DetailPageOverflowAction("刷新数据", R.drawable.ic_action_refresh, R.color.accent, ::reload),
                    DetailPageOverflowAction("智能找回", R.drawable.ic_action_more, R.color.accent) {
                        if (!submitting) taskKey?.let { SmartRecoveryActivity.open(context, it) }
                    }
                ))
            }
        }
    ))

    private fun confirm() {
        val current = preview ?: return
        // The taskKey check ties the preview to the task that is still open.
        if (submitting || !verified || taskKey != current.task.taskKey) return
        if (!canSubmit()) {
            showMessage(R.string.offline_operation_blocked, MessageType.WARNING)
            return
        }
        submitting = true
        detailPage.showBottomActions(actions(false))
        showMessage(R.string.delivery_closing_submitting, MessageType.TIP)
        job = scope.launch {
            try {
                // Re-fetch so the task is only ended if the accounts are unchanged
                val latest = loadPreview(current.task.taskKey)
                // On a mismatch, the new data replaces the preview and becomes what confirm will
                // submit, so the user confirms again against what they see.
                if (!current.sameAccounts(latest)) {
                    preview = latest
                    submitting = false
                    renderPreview(latest)
                    showMessage(R.string.delivery_closing_changed, MessageType.WARNING)
                    return@launch
                }
                // The freshly fetched task is ended, not the one shown when confirm was pressed.
                endTask(latest.task)
                submitting = false
                showMessage(R.string.delivery_closing_success, MessageType.TIP)
                close()
            } catch (error: Exception) {
                if (error is CancellationException) throw error
                submitting = false
                // A version conflict gets the same message as an account change, and reload then
                // refreshes the page, since submitting is already cleared.
                val messageRes = if (error is ApiException &&
                    error.code == "TASK_VERSION_CONFLICT"
                ) {
                    R.string.delivery_closing_changed
                } else {
                    R.string.store_task_review_submit_failed
                }
                showMessage(messageRes, MessageType.WARNING)
                reload()
            }
        }
    }

    /**
     * Enabled states are read when the list is built, so the buttons must be rebuilt after
     * submitting changes.
     */
    private fun actions(ready: Boolean) = listOf(
        DetailPageBottomAction(
            context.getString(R.string.action_back),
            { dismissIfOpen() },
            secondary = true,
            enabled = !submitting
        ),
        DetailPageBottomAction(
            context.getString(R.string.delivery_closing_confirm),
            ::confirm,
            primary = true,
            enabled = ready && !submitting
        )
    )

    /**
     * When called from inside job itself, the cancel only marks that coroutine, and its callers
     * return right after.
     */
    private fun close() {
        taskKey = null
        preview = null
        job?.cancel()
        job = null
        onClose()
    }
}
