/*
 * Runs one quick-task action for a customer: it loads a context from the server coordinator, stops
 * on a not-found or conflicting action, asks the user to confirm in a suspending dialog, then
 * sends a confirmation request. The context and the built request are kept together in pending, so
 * a retry after an uncertain failure reuses the same request instead of loading a new context.
 * Every error is rethrown after pending is cleared or kept, and showError reads awaitingResult to
 * pick its message; reset drops a kept attempt.
 */
package com.zendalia.deviceinfo.ui

import android.app.AlertDialog
import android.content.Context
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskContext
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskRequest
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskResolvedFailure
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal class CustomerQuickTaskReuse(
    private val context: Context,
    private val server: CustomerPageServerCoordinator
) {
    /**
     * Non-null while an attempt's result is unknown; the next handle call then counts as a retry.
     */
    private var pending: Pair<CustomerQuickTaskContext, CustomerQuickTaskRequest>? = null
    val awaitingResult: Boolean get() = pending != null
    fun reset() { pending = null }
    suspend fun handle(type: CustomerBusinessType, name: String): CustomerQuickTaskOutcome {
        // Snapshot taken before pending changes; a non-null pair skips both the context lookup and
        // the confirmation dialog, and marks the confirm call as a retry.
        val pair = pending
        val first = pair?.first ?: server.quickTaskContext(type, name)
        if (first.action == "NOT_FOUND") return CustomerQuickTaskOutcome.NOT_FOUND
        val title = if (type == CustomerBusinessType.DELIVERY) "送货" else "进货"
        // These actions only show a one-button notice and keep the draft; nothing is sent.
        if (first.action in setOf("EXISTS", "OTHER_TASK")) {
            val reason = if (first.action == "EXISTS") "客户已经存在" else "该客户已有其他员工的" + title + "任务"
            prompt(reason, null)
            return CustomerQuickTaskOutcome.KEEP_DRAFT
        }
        // Any other action, or an empty customer id, throws IllegalArgumentException before a
        // request is built.
        require(first.action in setOf("CREATE", "MOVE", "ADVANCE") && first.customerId.isNotEmpty())
        if (pending == null) {
            val message = when (first.action) {
                "ADVANCE" -> "客户「${first.name}」已预约 ${first.scheduledDate} ${title}。是否将预约提前至今天，并移至原分组内最上方？"
                else -> "是否为客户「${first.name}」添加${title}任务？${if (first.action == "MOVE") "\n已有任务将移至原分组内最上方。" else ""}"
            }
            // Declining or cancelling the dialog returns before pending is set, so nothing is
            // stored or sent.
            if (!prompt(message, if (first.action == "ADVANCE") "提前至今天" else "添加${title}任务")) {
                return CustomerQuickTaskOutcome.KEEP_DRAFT
            }
            // The random request id is made once per attempt, and retries send it again unchanged.
            pending = first to CustomerQuickTaskRequest(
                UUID.randomUUID().toString(), type.name, name, first.storeId,
                first.userId, first.profileVersion, first.taskKey, first.taskVersion, first.action,
                first.businessDate
            )
        }
        return try {
            // The last flag marks a retry of an already stored request.
            val context = server.confirmQuickTask(first.customerId, requireNotNull(pending).second, pair != null)
            // A mismatch throws inside the try, so it reaches the catch; not being an
            // ApiException, it leaves pending set.
            require(context.customerId == first.customerId && context.action in setOf("CREATED", "MOVED", "ADVANCED"))
            pending = null
            CustomerQuickTaskOutcome.COMPLETED
        } catch (error: Exception) {
            // A resolved failure represents the terminal business outcome of the pending
            // attempt. Regardless of which HTTP status carried it, future submissions
            // must refresh context; a definite client error on a first attempt drops the
            // draft too, any other failure preserves the idempotent draft.
            when {
                error is CustomerQuickTaskResolvedFailure -> pending = null
                // For example, a first attempt answered with status 409 and another code drops
                // pending, while the same 409 on a retry, or a 503, keeps it.
                pair == null && error is ApiException &&
                    error.statusCode < 500 && error.code !in setOf(
                        "CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN"
                    ) -> pending = null
            }
            throw error
        }
    }
    /**
     * Only the confirm button resumes true; the other button or a cancel resumes false, and the
     * isActive checks stop a second resume.
     */
    private suspend fun prompt(message: String, confirm: String?): Boolean = suspendCancellableCoroutine { continuation ->
        val builder = AlertDialog.Builder(context).setTitle("客户已存在").setMessage(message)
        confirm?.let {
            builder.setPositiveButton(it) { _, _ -> if (continuation.isActive) continuation.resume(true) }
        }
        builder.setNegativeButton(if (confirm == null) "知道了" else "取消") { _, _ ->
            if (continuation.isActive) continuation.resume(false)
        }
        val dialog = builder.create()
        dialog.setOnCancelListener { if (continuation.isActive) continuation.resume(false) }
        // If the calling coroutine is cancelled, the open dialog is dismissed.
        continuation.invokeOnCancellation { dialog.dismiss() }
        dialog.show()
    }

    suspend fun showError(error: Exception) {
        val message = when {
            // A kept attempt takes precedence over the error type, so the user is told to retry
            // the same action.
            awaitingResult -> "任务处理结果尚未核实，请点击原操作重试，不会重复添加任务。"
            error !is ApiException && error !is CustomerQuickTaskResolvedFailure -> "任务处理失败，请检查网络后重试"
            else -> error.message ?: "任务处理失败，请稍后重试"
        }
        prompt(message, null)
    }
}
