/*
 * Drives a customer's purchase task from the UI: loading assignable employees and opening a form,
 * creating the task from the submitted draft, and checking, confirming and performing a
 * cancellation. Every network call runs in one coroutine scope on the main dispatcher. Results go
 * back to the caller through callbacks (onCustomerChanged, onTaskChanged, showMessage) instead of
 * being stored here. The requestInProgress flag is shared by all actions: it is set before each
 * launch and cleared in finally, and show, cancel and submit return early while it is set. release
 * cancels the scope and dismisses the sheet.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.util.Log
import com.zendalia.deviceinfo.R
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

internal class CustomerPurchaseTaskCoordinator(
    private val context: Context,
    private val activeStoreId: String,
    private val employeeRepository: JobEmployeeRepository,
    private val customerRepository: CustomerRepository,
    private val runProtectedOperation: (() -> Unit) -> Unit,
    onBottomSafeAreaVisibilityChanged: (Boolean) -> Unit,
    private val onTaskChanged: () -> Unit,
    private val onCustomerChanged: (CustomerSummary) -> Unit,
    private val showMessage: (messageRes: Int, type: MessageType) -> Unit,
) {
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope for later launches.
     * Main.immediate lets each launch begin at once when called from the main thread, so the flag
     * and the UI callbacks are only touched on that thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val sheet = CustomerDeliveryTaskSheet(
        context = context,
        onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged,
        businessType = CustomerBusinessType.PURCHASE,
    )

    /**
     * Busy flag shared by every action. Because it is reset in finally blocks, it clears after
     * success, after failure and after cancellation.
     */
    private var requestInProgress = false

    /** Opens the purchase task form after loading employees available for procurement tasks. */
    fun show(customer: CustomerSummary) {
        runProtectedOperation {
            // A repeated tap while employees are still loading does nothing and shows no message.
            if (!requestInProgress) {
                requestInProgress = true
                scope.launch {
                    try {
                        val assignment = employeeRepository.loadAssignment(activeStoreId, customer.customerId)
                        val employeeOptions = assignment.purchaseEmployeeOptions()

                        // When the assignment has no purchase employees, a warning is shown and
                        // the sheet is never opened.
                        if (employeeOptions.isEmpty()) {
                            showMessage(R.string.customer_purchase_task_no_employee, MessageType.WARNING)
                        } else {
                            // The sheet calls back with a draft later, and that draft goes to
                            // submit, which makes its own busy check.
                            sheet.showSheet(customer.customerName, employeeOptions, customer.taskDefaultBoxes(CustomerBusinessType.PURCHASE)) { draft ->
                                submit(customer, draft)
                            }
                        }
                    } catch (exception: CancellationException) {
                        // Cancellation, such as from release, is rethrown so it is not logged and
                        // reported as a failed employee load.
                        throw exception
                    } catch (exception: Exception) {
                        Log.e(LOG_TAG, "Unable to load purchase employees", exception)
                        showMessage(R.string.customer_purchase_task_employee_load_failed, MessageType.ERROR)
                    } finally {
                        requestInProgress = false
                    }
                }
            }
        }
    }

    /**
     * Unlike show, the busy check here runs before runProtectedOperation, so a call made while
     * busy never reaches that wrapper.
     */
    fun cancel(customer: CustomerSummary) {
        if (requestInProgress) {
            return
        }

        runProtectedOperation {
            requestInProgress = true
            scope.launch {
                try {
                    // The customer is reloaded so the decision uses the server's current pending
                    // task and not the caller's copy. The refreshed summary is also published
                    // through onCustomerChanged.
                    val freshCustomer = customerRepository.customer(customer.customerId).summary.toCustomerSummary()
                    onCustomerChanged(freshCustomer)
                    val task = freshCustomer.pendingPurchaseTask

                    // Branches in order. With no task, a warning is shown. If the task is not
                    // cancellable and belongs to another account, a dialog names the owner. If it
                    // is not cancellable but belongs to this account, the plain warning is shown.
                    // Otherwise confirmation is requested.
                    when {
                        task == null ->
                            showMessage(R.string.customer_purchase_task_cancel_not_allowed, MessageType.WARNING)
                        !task.canCancel &&
                            task.assignedUserId != customerRepository.activeAccountId -> {
                            // A blank assigned name falls back to a fixed label, so the dialog
                            // text is never left without a name.
                            val employeeName = task.assignedEmployeeName.ifBlank { "其他员工" }
                            ActionMessageDialog(context).showMessage(
                                ActionMessageDialogConfig(
                                    type = MessageType.WARNING,
                                    message = "当前任务属于$employeeName，您当前无法取消，可联系店铺取消。",
                                    buttonSet = DialogButtonSet.CONFIRM,
                                    title = "无法取消任务",
                                    confirmLabel = "知道了",
                                ),
                            )
                        }
                        !task.canCancel ->
                            showMessage(R.string.customer_purchase_task_cancel_not_allowed, MessageType.WARNING)
                        else -> confirmCancellation(freshCustomer)
                    }
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    Log.e(LOG_TAG, "Unable to check task cancellation permission", exception)
                    // Any failure while checking is reported as "not allowed", not as an error.
                    showMessage(R.string.customer_purchase_task_cancel_not_allowed, MessageType.WARNING)
                } finally {
                    // The flag is cleared here, before the user confirms, so the cancel request in
                    // confirmCancellation starts from a cleared state.
                    requestInProgress = false
                }
            }
        }
    }

    private fun confirmCancellation(customer: CustomerSummary) {
        // If the refreshed customer has no pending task, nothing is shown.
        val task = customer.pendingPurchaseTask ?: return

        runProtectedOperation {
            ActionMessageDialog(context).showMessage(
                ActionMessageDialogConfig(
                    type = MessageType.WARNING,
                    message = context.getString(R.string.customer_purchase_task_cancel_confirm, customer.customerName),
                    buttonSet = DialogButtonSet.CANCEL_CONFIRM,
                    onConfirm = {
                        requestInProgress = true
                        scope.launch {
                            try {
                                // Cancellation sends the task key and version taken from the
                                // freshly loaded summary.
                                customerRepository.cancelPurchaseTask(task.taskKey, task.version)
                                // On success the pending task is cleared locally instead of
                                // reloading the customer.
                                onCustomerChanged(customer.copy(pendingPurchaseTask = null))
                                onTaskChanged()
                                showMessage(R.string.customer_purchase_task_cancelled, MessageType.TIP)
                            } catch (exception: CancellationException) {
                                throw exception
                            } catch (exception: Exception) {
                                Log.e(LOG_TAG, "Unable to cancel purchase task", exception)
                                showMessage(R.string.customer_purchase_task_cancel_failed, MessageType.ERROR)
                            } finally {
                                requestInProgress = false
                            }
                        }
                    },
                ),
            )
        }
    }

    private fun submit(customer: CustomerSummary, draft: CustomerDeliveryTaskDraft) {
        if (requestInProgress) {
            return
        }

        // The flag is set before the launch so a second submit of the same sheet is dropped until
        // this request finishes.
        requestInProgress = true
        scope.launch {
            try {
                // The day offset from the draft is narrowed with toInt before being sent.
                val task = customerRepository.createPurchaseTask(
                    customerId = customer.customerId,
                    assignedUserId = draft.employee.userId,
                    assignedEmployeeId = draft.employee.employeeId,
                    estimatedBoxes = draft.estimatedBoxes,
                    scheduledDayOffset = draft.deliveryDay.offsetDays.toInt(),
                    remark = draft.remark,
                )
                // The local summary is rebuilt from the server's returned task, including its
                // version and canCancel. A later cancel will still reload the customer first.
                onCustomerChanged(
                    customer.copy(
                        pendingPurchaseTask = PendingCustomerPurchaseTaskSummary(
                            taskKey = task.taskKey,
                            assignedEmployeeName = task.assignedEmployeeName,
                            assignedUserId = task.assignedUserId,
                            estimatedBoxes = task.estimatedBoxes,
                            scheduledDate = task.scheduledDate,
                            remark = task.remark,
                            version = task.version,
                            canCancel = task.canCancel,
                        ),
                    ),
                )
                onTaskChanged()
                // The sheet is told to finish only after the customer and task callbacks have run.
                sheet.finishSubmission(succeeded = true)
                showMessage(R.string.customer_purchase_task_created, MessageType.TIP)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                Log.e(LOG_TAG, "Unable to create purchase task", exception)
                sheet.finishSubmission(succeeded = false)
                // Network failures get their own message. An ApiException with code
                // "VALIDATION_ERROR" maps to the invalid-input message. Any other exception, for
                // example an ApiException with a different code, gets the generic create failure.
                val messageRes = when {
                    exception is ApiNetworkException -> R.string.customer_purchase_task_create_network_failed
                    exception is ApiException && exception.code == "VALIDATION_ERROR" -> R.string.customer_purchase_task_create_invalid
                    else -> R.string.customer_purchase_task_create_failed
                }
                showMessage(messageRes, MessageType.ERROR)
            } finally {
                requestInProgress = false
            }
        }
    }

    fun release() {
        // Cancelling the scope stops in-flight requests, and their finally blocks clear the flag.
        // Any launch on this scope afterwards is cancelled immediately.
        scope.cancel()
        sheet.dismiss()
    }

    private companion object {
        /**
         * Tag used for every error logged by this coordinator.
         */
        private const val LOG_TAG = "CustomerPurchaseTask"
    }
}
