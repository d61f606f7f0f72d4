/*
 * Coordinates creating and cancelling a customer's delivery task from the UI. Each public entry
 * point runs inside runProtectedOperation and reloads the customer through customerRepository, so
 * decisions use current data rather than the summary passed in. Creation goes from show to
 * CustomerDeliveryTaskSheet and then to submit through the sheet's draft callback; cancellation
 * goes from cancel to confirmCancellation, then to DeliveryCancellationSheet, and finally to
 * deliveryRepository.cancel from the sheet's action callback. All network work runs in one
 * main-thread scope and shares the requestInProgress flag, which each launched block clears in
 * finally. release must be called when the owner goes away.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.util.Log
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerDeliveryRepository
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.JobEmployeeRepository
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.ApiNetworkException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class CustomerDeliveryTaskCoordinator(
    private val context: Context,
    private val activeStoreId: String,
    private val employeeRepository: JobEmployeeRepository,
    private val deliveryRepository: CustomerDeliveryRepository,
    private val customerRepository: CustomerRepository,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onTaskCreated: (PendingDeliveryCustomer) -> Unit,
    private val onCustomerChanged: (CustomerSummary) -> Unit,
    private val showMessage: (Int, MessageType) -> Unit,
) {
    /**
     * Set just before each launch and cleared in that launch's finally block; show, cancel, the
     * cancellation callback and submit all return early while it is true, so a repeated tap during
     * a request is dropped rather than queued.
     */
    private var requestInProgress = false
    /**
     * SupervisorJob keeps one failed launch from cancelling the whole scope, and Main.immediate
     * runs launched code on the main thread, so the flag and every UI callback are touched from a
     * single thread.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate,
    )
    /**
     * Both sheets are created once and reused for every customer; release dismisses them.
     */
    private val sheet = CustomerDeliveryTaskSheet(
        context,
        onBottomSafeAreaVisibilityChanged,
    )
    private val cancellationSheet = DeliveryCancellationSheet(
        context,
        onBottomSafeAreaVisibilityChanged,
    )

    /**
     * Reloads the customer and the store's employee assignment, then opens the create sheet with
     * the eligible employees and the customer's default box count for the DELIVERY business type.
     */
    fun show(customer: CustomerSummary) {
        runProtectedOperation {
            if (requestInProgress) return@runProtectedOperation
            requestInProgress = true
            scope.launch {
                try {
                    val detail = customerRepository.customer(customer.customerId)
                    val latestCustomer = detail.summary.toCustomerSummary()
                    val employees = deliveryEmployeeOptions(
                        employeeRepository.loadAssignment(
                            activeStoreId = activeStoreId,
                            customerId = latestCustomer.customerId,
                        ),
                    )
                    // An empty employee list shows a warning and opens no sheet.
                    if (employees.isEmpty()) {
                        showMessage(
                            R.string.customer_delivery_task_no_employee,
                            MessageType.WARNING,
                        )
                    } else {
                        // The draft callback captures latestCustomer, not the show argument. The
                        // flag is cleared as soon as the sheet is on screen, so submit from the
                        // sheet can set it again.
                        sheet.showSheet(
                            customerName = latestCustomer.customerName,
                            employees = employees,
                            defaultBoxes = latestCustomer.taskDefaultBoxes(
                                CustomerBusinessType.DELIVERY,
                            ),
                        ) { draft -> submit(latestCustomer, draft) }
                    }
                } catch (exception: CancellationException) {
                    // Rethrown so coroutine cancellation, for example from release, propagates
                    // instead of being reported as a load failure.
                    throw exception
                } catch (exception: Exception) {
                    Log.e(LOG_TAG, "Unable to load delivery employees", exception)
                    showMessage(R.string.customer_batch_load_failed, MessageType.ERROR)
                } finally {
                    requestInProgress = false
                }
            }
        }
    }

    /**
     * Decides whether the customer's pending task may be cancelled, based on freshly loaded data,
     * and opens the confirmation sheet only when it may.
     */
    fun cancel(customer: CustomerSummary) {
        if (requestInProgress) return
        runProtectedOperation {
            requestInProgress = true
            scope.launch {
                try {
                    val detail = customerRepository.customer(customer.customerId)
                    val latestCustomer = detail.summary.toCustomerSummary()
                    // The reloaded summary is published first, so the caller shows the latest task
                    // state even when cancellation is refused below.
                    onCustomerChanged(latestCustomer)
                    // With no pending task it warns and returns from the launch; finally still
                    // clears the flag.
                    val task = latestCustomer.pendingDeliveryTask ?: run {
                        showMessage(
                            R.string.customer_delivery_task_cancel_not_allowed,
                            MessageType.WARNING,
                        )
                        return@launch
                    }
                    // For a task that cannot be cancelled, the response depends on ownership. A
                    // task assigned to another account gets a dialog naming that employee, with a
                    // fixed label when the name is null or blank. The user's own task gets the
                    // generic warning.
                    if (!task.canCancel) {
                        val currentUserId = customerRepository.activeAccountId
                        if (task.assignedUserId != currentUserId) {
                            val employeeName = task.assignedEmployeeName
                                ?.takeIf { value -> value.isNotBlank() }
                                ?: "其他员工"
                            ActionMessageDialog(context).showMessage(
                                ActionMessageDialogConfig(
                                    type = MessageType.WARNING,
                                    message = "当前任务属于" + employeeName + "，您当前无法取消，可联系店铺取消。",
                                    buttonSet = DialogButtonSet.CONFIRM,
                                    confirmLabel = "知道了",
                                    title = "无法取消任务",
                                ),
                            )
                        } else {
                            showMessage(
                                R.string.customer_delivery_task_cancel_not_allowed,
                                MessageType.WARNING,
                            )
                        }
                        return@launch
                    }
                    // This only opens the sheet, so the flag is cleared right afterwards; the
                    // cancel request starts later from the sheet's action callback.
                    confirmCancellation(latestCustomer)
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    // Any failure while loading or checking is reported as "cancel not allowed"
                    // rather than as a load error.
                    Log.e(LOG_TAG, "Unable to check task cancellation permission", exception)
                    showMessage(
                        R.string.customer_delivery_task_cancel_not_allowed,
                        MessageType.WARNING,
                    )
                } finally {
                    requestInProgress = false
                }
            }
        }
    }

    /**
     * Returns without showing anything when the summary has no pending task. The task key and
     * version come from the summary loaded in cancel.
     */
    private fun confirmCancellation(customer: CustomerSummary) {
        val task = customer.pendingDeliveryTask ?: return
        runProtectedOperation {
            cancellationSheet.show(
                name = customer.customerName,
                shared = task.groupShared,
                estimatedBoxes = task.estimatedBoxes,
                intervalDays = customer.deliveryIntervalDays,
            ) { action ->
                if (requestInProgress) return@show
                runProtectedOperation {
                    // Checked again inside the wrapper, immediately before the flag is set.
                    if (requestInProgress) return@runProtectedOperation
                    requestInProgress = true
                    scope.launch {
                        try {
                            deliveryRepository.cancel(
                                taskKey = task.taskKey,
                                expectedVersion = task.version,
                                expectedCustomerId = customer.customerId,
                                action = action,
                            )
                            // After a successful cancel the customer is reloaded, so listeners get
                            // the repository's current view; if the reload fails, the pending task
                            // is cleared locally instead.
                            val latestCustomer = try {
                                customerRepository.customer(customer.customerId)
                                    .summary.toCustomerSummary()
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                Log.e(LOG_TAG, "Unable to reload customer after cancel", exception)
                                customer.copy(pendingDeliveryTask = null)
                            }
                            onCustomerChanged(latestCustomer)
                            showMessage(
                                R.string.customer_delivery_task_cancelled,
                                MessageType.TIP,
                            )
                        } catch (exception: CancellationException) {
                            throw exception
                        } catch (exception: Exception) {
                            Log.e(
                                LOG_TAG,
                                "Unable to cancel customer delivery task",
                                exception,
                            )
                            // customerDeliveryCancellationMessage chooses the string from the
                            // exception.
                            showMessage(
                                customerDeliveryCancellationMessage(exception),
                                MessageType.WARNING,
                            )
                        } finally {
                            requestInProgress = false
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends the sheet's draft to the repository, publishes the saved task, and reports the outcome
     * both to the sheet and as a message.
     */
    private fun submit(
        customer: CustomerSummary,
        draft: CustomerDeliveryTaskDraft,
    ) {
        if (requestInProgress) return
        requestInProgress = true
        scope.launch {
            try {
                val saved = deliveryRepository.create(
                    customerId = customer.customerId,
                    assignedUserId = draft.employee.userId,
                    assignedEmployeeId = draft.employee.employeeId,
                    assignedEmployeeName = draft.employee.employeeName,
                    estimatedBoxes = draft.estimatedBoxes,
                    scheduledDayOffset = draft.deliveryDay.offsetDays.toInt(),
                    priority = draft.priority.name,
                    remark = draft.remark,
                )
                // onTaskCreated gets the saved task combined with the customer. onCustomerChanged
                // gets a local copy carrying the new task summary instead of a reload, with
                // canCancel set to true for the new task.
                onTaskCreated(
                    saved.toPendingDeliveryCustomer(customer),
                )
                onCustomerChanged(
                    customer.copy(
                        pendingDeliveryTask = PendingCustomerDeliveryTaskSummary(
                            taskKey = saved.taskKey,
                            assignedEmployeeName = saved.assignedEmployeeName,
                            assignedUserId = saved.assignedUserId,
                            estimatedBoxes = saved.estimatedBoxes,
                            scheduledDate = saved.scheduledDate.toString(),
                            priority = DeliveryCustomerPriority.valueOf(saved.priority),
                            version = saved.version,
                            canCancel = true,
                        ),
                    ),
                )
                // The sheet is told of success only after both callbacks have run.
                sheet.finishSubmission(succeeded = true)
                showMessage(R.string.customer_delivery_task_created, MessageType.TIP)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e(LOG_TAG, "Unable to create customer delivery task", exception)
                sheet.finishSubmission(succeeded = false)
                // For example, an ApiNetworkException maps to the network message, and an
                // ApiException whose code is "VALIDATION_ERROR" maps to the invalid-input message.
                // Any other exception, including an ApiException with a different code, maps to
                // the generic failure message.
                val messageResId = when {
                    exception is ApiNetworkException -> {
                        R.string.customer_delivery_task_create_network_failed
                    }
                    exception is ApiException && exception.code == "VALIDATION_ERROR" -> {
                        R.string.customer_delivery_task_create_invalid
                    }
                    else -> R.string.customer_delivery_task_create_failed
                }
                showMessage(messageResId, MessageType.ERROR)
            } finally {
                requestInProgress = false
            }
        }
    }

    /**
     * Call once, when the owner goes away. Cancelling the scope makes running launches rethrow
     * their cancellation, and a cancelled scope does not run later launches.
     */
    fun release() {
        scope.cancel()
        sheet.dismiss()
        cancellationSheet.dismiss()
    }

    private companion object {
        const val LOG_TAG = "CustomerDeliveryTask"
    }
}
