/*
 * Shows a customer's delivery-order sheet, loads the current order from the repository, and moves
 * it when the sheet asks for a new position. Each open call captures its own cache of the last
 * loaded order, which later change requests read. Work runs in coroutines on the main thread, and
 * results go back through the sheet's completion callbacks. Call release when done to close the
 * sheet and cancel pending work.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.Toast
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.deliveryOrder
import com.zendalia.deviceinfo.data.moveDeliveryOrder
import com.zendalia.deviceinfo.data.network.CustomerDeliveryOrderInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

internal class CustomerDeliveryOrderController(
    private val context: Context,
    private val repository: CustomerRepository,
    private val safeAreaChanged: (Boolean) -> Unit,
    private val onChanged: () -> Unit,
) {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others; Main.immediate runs
     * callbacks and toasts on the main thread without an extra dispatch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var sheet: CustomerDeliveryOrderSheet? = null

    fun open(customer: CustomerSummary, type: CustomerBusinessType = CustomerBusinessType.DELIVERY) {
        // A second open while a sheet is showing is ignored.
        if (sheet?.isShowing == true) return
        // Written only by successful loads.
        var latest: CustomerDeliveryOrderInfo? = null
        sheet = CustomerDeliveryOrderSheet(
            context = context,
            onBottomSafeAreaVisibilityChanged = safeAreaChanged,
            purchase = type == CustomerBusinessType.PURCHASE,
        ).also { orderSheet ->
            orderSheet.open(
                customerName = customer.customerName,
                load = { completeLoad ->
                    scope.launch {
                        // runCatching passes repository failures to the sheet as a failed Result.
                        val result = runCatching { repository.deliveryOrder(customer.customerId) }
                        result.onSuccess { latest = it }
                        completeLoad(result)
                    }
                },
                onCommit = { change, completeChange ->
                    val current = latest
                    // Target position equals the loaded one: answer with the cached order.
                    if (current != null && current.position == change.targetPosition) {
                        completeChange(Result.success(current))
                        // Exits only the change lambda, skipping the repository call.
                        return@open
                    }
                    scope.launch {
                        val result = runCatching {
                            repository.moveDeliveryOrder(customer.customerId, change)
                        }
                        // Shown only on a successful move that reports pending review.
                        if (result.getOrNull()?.changePendingReview == true) {
                            Toast.makeText(context, R.string.customer_change_pending_review, Toast.LENGTH_LONG).show()
                        }
                        completeChange(result)
                        // Runs after the sheet gets its result, and only on success.
                        if (result.isSuccess) onChanged()
                    }
                },
            )
        }
    }

    fun release() {
        sheet?.dismiss()
        // Cancelled loads or moves may never call their completion callbacks.
        scope.cancel()
    }
}
