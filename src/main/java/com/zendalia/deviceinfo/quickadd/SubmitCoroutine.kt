/*
 * Sends one quick-task submission through the dialog's repository API and checks the reply. The
 * shared flag makes the first run confirm and every later run resolve. The reply must match the
 * dialog's store, account and type and the request's customer, and only a MOVE answered with MOVED
 * promotes the task.
 */
package com.zendalia.deviceinfo.quickadd

import com.zendalia.deviceinfo.data.network.CustomerQuickTaskContext
import com.zendalia.deviceinfo.data.network.CustomerQuickTaskRequest
import kotlin.jvm.internal.Ref

internal class SubmitCoroutine(
    private val sent: Ref.BooleanRef,
    private val dialog: BusinessQuickPickerDialog,
    private val info: CustomerQuickTaskContext,
    private val input: CustomerQuickTaskRequest
) {
    suspend operator fun invoke() {
        // The first attempt confirms the task; any later attempt only resolves its outcome.
        val context = if (sent.element) {
            dialog.repository.api.resolveCustomerQuickTask(info.customerId, input)
        } else {
            // The flag is set before the call, so a confirm that throws still makes the next
            // attempt resolve rather than confirm again.
            sent.element = true
            dialog.repository.api.confirmCustomerQuickTask(info.customerId, input)
        }
        // On any mismatch require throws IllegalArgumentException, so the submission counts as
        // failed.
        require(
            context.storeId == dialog.store &&
                context.userId == dialog.account &&
                context.customerId == info.customerId &&
                context.customerType == dialog.type.name &&
                context.action in setOf("CREATED", "MOVED", "ADVANCED")
        )
        if (info.action == "MOVE" && context.action == "MOVED") {
            dialog.onTaskPromoted(info.taskKey)
        }
    }
}
