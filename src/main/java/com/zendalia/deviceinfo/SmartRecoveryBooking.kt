/*
 * Books a delivery for a customer chosen from a recovery analysis and opens the
 * delivery-completion sheet for it. open gets a task key in one of three ways: from the candidate,
 * by resolving an unconfirmed quick-task request, or by moving or creating a task after the user
 * confirms. It then loads the completion context, checks it against the analysis and the customer,
 * and shows the sheet, whose submit saves through a repository kept per tenant. verify runs after
 * each remote call, so a changed account or store, or a finishing activity, aborts the flow.
 * quickPending carries an unconfirmed request across calls to open.
 */
package com.zendalia.deviceinfo

import android.app.Activity
import android.app.AlertDialog
import android.widget.Toast
import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.PersonalCommonSettings
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskRequest
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskResolvedFailure
import com.zendalia.deviceinfo.data.network.RecoveryAnalysisPayload
import com.zendalia.deviceinfo.data.network.RecoveryCandidatePayload
import com.zendalia.deviceinfo.data.network.RecoveryOrigin
import com.zendalia.deviceinfo.data.validatedPreviousDeliveries
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionContext
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionSheet
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class SmartRecoveryBooking(
    private val host: Activity,
    private val container: AppContainer,
    private val scope: CoroutineScope,
    private val onSaved: suspend () -> Unit
) {
    /**
     * Created once with an empty callback and reused for every open; outcomes reach it through
     * finishSubmission.
     */
    private val sheet = CustomerDeliveryCompletionSheet(host) {}
    /**
     * Rebuilt only when the (userId, storeId) pair kept in identity changes, so repeated opens for
     * one tenant share one instance.
     */
    private var repository: CustomerDeliveryRepository? = null
    private var identity: Pair<String, String>? = null
    // Quick-task request sent earlier whose outcome has not been confirmed yet.
    private var quickPending: Pair<String, CustomerQuickTaskRequest>? = null
    /**
     * Set for the whole lookup and cleared in finally, even on early return; it clears once the
     * sheet is shown, not when it is submitted.
     */
    private var busy = false
    fun open(analysis: RecoveryAnalysisPayload, candidate: RecoveryCandidatePayload) {
        // Ignores the call while a lookup runs, while the sheet is open, or when the candidate
        // cannot be booked.
        if (busy || sheet.isShowing || !candidate.canBook) return
        busy = true
        scope.launch {
            try {
                verify(analysis)
                val api = container.trackingApi
                // A non-blank pendingTaskKey is used directly; only a blank key leads to resolving
                // or creating a quick task.
                val key = candidate.pendingTaskKey.ifBlank {
                    val resumed = quickPending
                    if (resumed != null) {
                        // A pending request for another customer stops the flow, so it must be
                        // settled before a different customer gets a quick task.
                        check(resumed.first == candidate.customerId) { "请先核实上次添加待送的结果" }
                        // Resends the stored request with its same random id to learn its outcome,
                        // instead of building a new one.
                        val resolved = withContext(Dispatchers.IO) { api.resolveCustomerQuickTask(candidate.customerId, resumed.second) }
                        verify(analysis)
                        check(resolved.customerId == candidate.customerId && resolved.taskKey.isNotBlank()) { "Check failed." }
                        quickPending = null
                        resolved.taskKey
                    } else {
                        val context = withContext(Dispatchers.IO) { api.customerQuickTaskContext("DELIVERY", candidate.name) }
                        verify(analysis)
                        check(context.customerId == candidate.customerId && context.storeId == analysis.storeId && context.userId == analysis.userId) { "客户归属已变化，请重新分析" }
                        // MOVE with a key reuses the existing task without asking; CREATE and
                        // ADVANCE need the user's confirmation and a new request.
                        if (context.action == "MOVE" && context.taskKey.isNotBlank()) {
                            context.taskKey
                        } else {
                            check(context.action in setOf("CREATE", "ADVANCE")) { "该客户当前无法添加待送，请到送货页面核对" }
                            // Declining returns from the launch without setting quickPending.
                            if (!confirm("是否为「${candidate.name}」添加本次待送任务，再打开送货记账？")) return@launch
                            val request = CustomerQuickTaskRequest(UUID.randomUUID().toString(), "DELIVERY", context.name, context.storeId, context.userId, context.profileVersion, context.taskKey, context.taskVersion, context.action, context.businessDate)
                            // Stored before the network call, so if the call fails or its reply is
                            // lost, the next open for this customer resolves this same request
                            // rather than creating a second task.
                            quickPending = candidate.customerId to request
                            val created = withContext(Dispatchers.IO) { api.confirmCustomerQuickTask(candidate.customerId, request) }
                            verify(analysis)
                            check(created.customerId == candidate.customerId && created.taskKey.isNotBlank()) { "Check failed." }
                            quickPending = null
                            created.taskKey
                        }
                    }
                }
                val context = withContext(Dispatchers.IO) { api.deliveryCompletionContext(key) }
                verify(analysis)
                check(context.storeId == analysis.storeId && context.userId == analysis.userId && context.runtimeTaskKey == analysis.taskKey && context.customerId == candidate.customerId) { "送货任务已变化，请重新核对" }
                // An already validated delivery for this customer on the trip aborts, so the
                // recovery is not booked twice.
                check(context.validatedPreviousDeliveries().isEmpty()) { "本趟已有该客户送货记录，请重新分析" }
                val tenant = analysis.userId to analysis.storeId
                if (identity != tenant) {
                    repository = CustomerDeliveryRepository(api, analysis.storeId)
                    identity = tenant
                }
                // the initial boxes are expectedBoxes raised to at least 1 (0 becomes 1); a negative
                // amount balance and empty-box count are clamped to zero, e.g. balance "-12.5"
                // becomes 0; a malformed price string makes BigDecimal throw, which the outer
                // catch reports.
                sheet.showSheet(
                    customerName = context.customerName,
                    initialDeliveredBoxes = candidate.expectedBoxes.coerceAtLeast(1),
                    deliveryContext = CustomerDeliveryCompletionContext(context.carriedGoodsBoxes, context.carriedEmptyBoxes, BigDecimal(context.deliveryPrice), BigDecimal(context.priceFluctuation), BigDecimal(context.customerAmountBalance).max(BigDecimal.ZERO), context.customerEmptyBoxes.coerceAtLeast(0L)),
                    personalSettings = context.personalCommonSettings ?: PersonalCommonSettings(),
                    commonRemarks = context.commonRemarks,
                    submit = { draft ->
                        scope.launch {
                            try {
                                verify(analysis)
                                val currentRepository = requireNotNull(repository)
                                // The draft is tagged with the analysis id and candidate id as its
                                // recovery origin.
                                currentRepository.completeAllocated(
                                    context.taskKey, context.taskVersion,
                                    draft.copy(recovery = RecoveryOrigin(analysis.analysisId, candidate.id))
                                )
                                // onSaved runs only after the sheet has been told the submission
                                // succeeded.
                                verify(analysis); sheet.finishSubmission(true); onSaved()
                            } catch (error: CancellationException) { throw error } catch (error: Exception) {
                                // Any other error marks the submission failed on the sheet and
                                // shows the message.
                                sheet.finishSubmission(false); failure(error)
                            }
                        }
                    }
                )
            } catch (error: CancellationException) {
                // Rethrown so cancelling the scope is not shown as a failure.
                throw error
            } catch (error: Exception) {
                // This failure settles the pending request's outcome, so it is dropped and the
                // next open starts fresh.
                if (error is CustomerQuickTaskResolvedFailure) quickPending = null
                failure(error)
            } finally { busy = false }
        }
    }
    // Ensures the signed-in user and active store still match the analysis.
    private suspend fun verify(analysis: RecoveryAnalysisPayload) {
        val session = container.sessionRepository.loadVerifiedSession()
        // A null session fails the userId comparison and throws as well.
        if (host.isFinishing || session?.userId != analysis.userId || session.activeStoreId != analysis.storeId) throw IllegalStateException("当前账号或店铺已变化")
    }
    /**
     * Suspends until the user chooses: the positive button resumes true, while the negative button
     * or cancelling resumes false; the isActive checks stop a second callback from resuming twice.
     */
    private suspend fun confirm(message: String) = suspendCancellableCoroutine<Boolean> { continuation ->
        val dialog = AlertDialog.Builder(host).setTitle("添加待送任务").setMessage(message)
            .setPositiveButton("添加并记账") { _, _ -> if (continuation.isActive) continuation.resume(true) }
            .setNegativeButton("取消") { _, _ -> if (continuation.isActive) continuation.resume(false) }
            .create().apply { setOnCancelListener { if (continuation.isActive) continuation.resume(false) } }
        // Cancelling the coroutine dismisses the dialog.
        continuation.invokeOnCancellation { dialog.dismiss() }; dialog.show()
    }
    /**
     * Falls back to a generic message when the exception has none.
     */
    private fun failure(error: Exception) = Toast.makeText(host, error.message ?: "操作未完成，请核对后重试", Toast.LENGTH_LONG).show()
    /**
     * Only dismisses the sheet; quickPending and the cached repository are kept.
     */
    fun close() = sheet.dismiss()
}
