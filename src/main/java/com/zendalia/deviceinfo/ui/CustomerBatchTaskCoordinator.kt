/*
 * Creates delivery or purchase tasks in one batch for a list of selected customers, driving a task
 * sheet and reporting each saved task back through callbacks. The path is show, which loads the
 * employee options and opens the sheet. Submitting the sheet calls prepare, which checks every
 * customer against fresh server data and marks entries to skip. execute then runs the batch, and
 * renderResult shows the outcome with an optional retry. All coroutines share one scope and the
 * loading, sheet, savedRuns and released state, so release ends the coordinator and must be the
 * last call.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.util.Log
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.JobEmployeeRepository
import com.zendalia.deviceinfo.data.taskPreflight
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

internal class CustomerBatchTaskCoordinator(
    private val context: Context,
    private val storeId: String,
    private val employees: JobEmployeeRepository,
    private val customers: CustomerRepository,
    private val deliveries: CustomerDeliveryRepository,
    private val protect: ((() -> Unit) -> Unit),
    private val safeArea: (Boolean) -> Unit,
    private val showMessage: (Int, MessageType) -> Unit,
    private val onCustomer: (CustomerBusinessType, CustomerSummary) -> Unit,
    private val onDelivery: (PendingDeliveryCustomer) -> Unit,
    private val onPurchase: () -> Unit,
    private val onFinished: () -> Unit
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * the sheet and callback work on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Blocks an overlapping assignment load or preflight while one is in flight; it is not held
     * during execute.
     */
    private var loading = false
    private var sheet: CustomerDeliveryTaskSheet? = null
    /**
     * Keeps the last run per business type with the draft it was submitted with, so a later show
     * for the same type can bring it back.
     */
    private val savedRuns = mutableMapOf<CustomerBusinessType, Pair<CustomerBatchTaskRun, CustomerDeliveryTaskDraft>>()
    private var released = false

    fun show(type: CustomerBusinessType, selection: List<CustomerSummary>) {
        // An empty selection, a load already running, a sheet still showing, or a released
        // coordinator makes this a no-op.
        if (selection.isEmpty() || loading || sheet?.isShowing == true || released) return
        protect {
            loading = true
            scope.launch {
                try {
                    // The customer id is passed only when exactly one distinct customer is
                    // selected: [A, A] sends A, while [A, B] sends null.
                    val selectedCustomerIds = selection.map(CustomerSummary::customerId).distinct()
                    val assignment = employees.loadAssignment(
                        activeStoreId = storeId,
                        customerId = selectedCustomerIds.singleOrNull()
                    )
                    val options =
                        if (type == CustomerBusinessType.DELIVERY) deliveryEmployeeOptions(assignment)
                        else assignment.purchaseEmployeeOptions()
                    // With no eligible employee the sheet is never opened, and a type-specific
                    // warning is shown instead.
                    if (options.isEmpty()) {
                        showMessage(
                            if (type == CustomerBusinessType.DELIVERY) R.string.customer_delivery_task_no_employee
                            else R.string.customer_purchase_task_no_employee,
                            MessageType.WARNING
                        )
                    } else {
                        val previous = savedRuns[type]
                        // Reuse a retryable earlier run if it has unknown outcomes or covers the same unfinished customers.
                        val restored = previous?.first?.takeIf(CustomerBatchTaskRun::canRetry)?.takeIf { run ->
                            run.entries.any { it.status == CustomerBatchStatus.UNKNOWN } ||
                                run.entries.filter { it.status != CustomerBatchStatus.SUCCESS }
                                    .map { it.customer.customerId }
                                    .toSet() == selection.map(CustomerSummary::customerId).toSet()
                        }
                        // A new sheet is built on every show and replaces the reference, so later
                        // progress and result calls go to the newest one.
                        val taskSheet = CustomerDeliveryTaskSheet(context, safeArea, type, true)
                        sheet = taskSheet
                        // The selection is copied with toList so the submitted batch does not
                        // change if the caller's list changes later.
                        taskSheet.showSheet("", options) { draft ->
                            prepare(type, selection.toList(), draft)
                        }
                        // A restored run shows its own entry count: with 5 customers selected and
                        // a saved run of 3 entries, the count is 3.
                        taskSheet.setBatchCount((restored?.entries ?: selection).size)
                        if (restored != null) {
                            val run = restored
                            // Cannot fail, because a non-null restored run was taken from
                            // previous.
                            val draft = requireNotNull(previous).second
                            renderResult(type, run, draft)
                        } else {
                            // A saved run that was not reused is dropped, so it cannot come back
                            // on a later show.
                            savedRuns.remove(type)
                        }
                    }
                } catch (failure: CancellationException) {
                    // Cancellation is rethrown so that release stops the work instead of having it
                    // reported as a load failure.
                    throw failure
                } catch (failure: Exception) {
                    Log.e("CustomerBatchTask", "Unable to load batch assignment", failure)
                    showMessage(R.string.customer_delivery_task_employee_load_failed, MessageType.ERROR)
                } finally {
                    loading = false
                }
            }
        }
    }

    private fun prepare(
        type: CustomerBusinessType,
        selection: List<CustomerSummary>,
        draft: CustomerDeliveryTaskDraft
    ) {
        // Ignores repeated submissions while a preflight is running or after release.
        if (loading || released) return
        loading = true
        scope.launch {
            try {
                // Keeps the first entry for each customer id, so [A, B, A] becomes [A, B].
                val distinct = selection.distinctBy(CustomerSummary::customerId)
                val authoritative = customers.taskPreflight(
                    type.name,
                    distinct.map(CustomerSummary::customerId)
                )
                val entries = distinct.map { customer ->
                    val row = authoritative.getValue(customer.customerId)
                    // Only available rows overwrite the local summary with the server's name,
                    // quantities and profile version; box counts are converted with toInt.
                    val updated = row.takeIf { it.available }?.run {
                        customer.copy(
                            customerName = requireNotNull(name),
                            orderQuantity = orderQuantity,
                            boxesPerDelivery = boxesPerDelivery?.toInt(),
                            dailyExpectedProduction = dailyExpectedProduction?.toInt(),
                            profileVersion = requireNotNull(profileVersion)
                        )
                    }
                    CustomerBatchEntry(
                        customer = updated ?: customer,
                        boxes = (updated ?: customer).taskDefaultBoxes(type)
                    ).apply {
                        // Unavailable customers and customers with a pending task stay in the run,
                        // marked skipped with a reason text, instead of being removed, so they
                        // appear in the result.
                        if (updated == null || row.pending) {
                            status = CustomerBatchStatus.SKIPPED
                            reason = if (updated == null) "客户已不可用或无访问权限，已跳过"
                            else "已有未完成任务，已跳过"
                        }
                    }
                }
                val batch = CustomerBatchTaskRun(entries)
                // The run is saved before it executes, so show can restore it even if execution
                // fails or the sheet is closed.
                savedRuns[type] = batch to draft
                loading = false
                execute(type, batch, draft)
            } catch (failure: CancellationException) {
                throw failure
            } catch (failure: Exception) {
                Log.e("CustomerBatchTask", "Unable to load authoritative customer quantities", failure)
                // On failure the sheet shows the load-failed text with a retry that repeats
                // prepare with the same selection and draft.
                sheet?.showBatchResult(context.getString(R.string.customer_batch_load_failed)) {
                    prepare(type, selection, draft)
                }
            } finally {
                loading = false
            }
        }
    }

    private fun execute(
        type: CustomerBusinessType,
        batch: CustomerBatchTaskRun,
        draft: CustomerDeliveryTaskDraft
    ) {
        // A run that is already executing is not started twice, which protects the retry button.
        if (released || batch.running) return
        scope.launch {
            batch.execute(
                create = { entry ->
                    val customer = entry.customer
                    if (type == CustomerBusinessType.DELIVERY) {
                        val saved = deliveries.create(
                            customerId = customer.customerId,
                            assignedUserId = draft.employee.userId,
                            assignedEmployeeId = draft.employee.employeeId,
                            assignedEmployeeName = draft.employee.employeeName,
                            estimatedBoxes = entry.boxes,
                            scheduledDayOffset = draft.deliveryDay.offsetDays.toInt(),
                            priority = "NORMAL",
                            remark = "",
                            clientRequestId = entry.requestId
                        )
                        // Throws if release cancelled the scope during the request, so no callback
                        // fires after release.
                        ensureActive()
                        // Only a task whose status is PENDING is passed to onDelivery; otherwise
                        // the customer's pending delivery summary below becomes null.
                        if (saved.status == "PENDING") onDelivery(saved.toPendingDeliveryCustomer(customer))
                        onCustomer(
                            type,
                            customer.copy(
                                pendingDeliveryTask = PendingCustomerDeliveryTaskSummary(
                                    taskKey = saved.taskKey,
                                    assignedEmployeeName = saved.assignedEmployeeName,
                                    assignedUserId = saved.assignedUserId,
                                    estimatedBoxes = saved.estimatedBoxes,
                                    scheduledDate = saved.scheduledDate.toString(),
                                    priority = DeliveryCustomerPriority.valueOf(saved.priority),
                                    version = saved.version,
                                    canCancel = saved.canCancel
                                ).takeIf { saved.status == "PENDING" }
                            )
                        )
                    } else {
                        val saved = customers.createPurchaseTask(
                            customerId = customer.customerId,
                            assignedUserId = draft.employee.userId,
                            assignedEmployeeId = draft.employee.employeeId,
                            estimatedBoxes = entry.boxes,
                            scheduledDayOffset = draft.deliveryDay.offsetDays.toInt(),
                            remark = "",
                            clientRequestId = entry.requestId
                        )
                        // Same cancellation check as the delivery branch, made before the customer
                        // is updated.
                        ensureActive()
                        onCustomer(
                            type,
                            customer.copy(
                                pendingPurchaseTask = saved.takeIf { it.status == "PENDING" }?.let {
                                    PendingCustomerPurchaseTaskSummary(
                                        taskKey = it.taskKey,
                                        assignedEmployeeName = it.assignedEmployeeName,
                                        assignedUserId = it.assignedUserId,
                                        estimatedBoxes = it.estimatedBoxes,
                                        scheduledDate = it.scheduledDate,
                                        remark = it.remark,
                                        version = it.version,
                                        canCancel = it.canCancel
                                    )
                                }
                            )
                        )
                    }
                },
                progress = { current, total -> sheet?.showBatchProgress(current, total) }
            )
            // Stops before the result and finish callbacks if release happened while the batch
            // ran.
            if (released) return@launch
            // The purchase refresh runs only when at least one entry succeeded; delivery batches
            // never trigger it.
            if (type == CustomerBusinessType.PURCHASE && batch.entries.any { it.status == CustomerBatchStatus.SUCCESS }) {
                onPurchase()
            }
            renderResult(type, batch, draft)
            onFinished()
        }
    }

    private fun renderResult(
        type: CustomerBusinessType,
        batch: CustomerBatchTaskRun,
        draft: CustomerDeliveryTaskDraft
    ) {
        // Puts the draft's choices back into the sheet first, so a restored or finished run shows
        // the employee and day it used.
        sheet?.restoreBatchSelection(draft)
        // The retry action runs the same run object again and is passed only while canRetry holds;
        // otherwise null is passed and no retry is offered.
        sheet?.showBatchResult(batch.resultText(), { execute(type, batch, draft) }.takeIf { batch.canRetry })
    }

    fun release() {
        // Set before cancelling so any code that checks released returns early, and show or
        // prepare can never start new work.
        released = true
        scope.cancel()
        sheet?.dismiss()
        sheet = null
    }
}
