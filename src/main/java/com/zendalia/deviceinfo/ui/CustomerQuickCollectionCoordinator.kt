/*
 * Runs a quick debt collection for one customer: show loads the customer's collection context,
 * reports the fresh summary through changed, and opens a CustomerQuickCollectionSheet whose
 * callback runs submit. Before any collection call, a client request id is saved in shared
 * preferences under a key scoped by environment, account, store and customer. If a collection is
 * interrupted or its outcome is uncertain, the next show or submit settles it with
 * resolveQuickCollection instead of sending it again. All work runs on one main-thread scope, and
 * the busy flag allows one load or submit at a time. release dismisses the sheet and cancels that
 * scope.
 */
package com.zendalia.deviceinfo.ui

import android.content.Context
import android.widget.Toast
import com.zendalia.deviceinfo.data.CustomerRepository
import com.zendalia.deviceinfo.data.OnlineDataSignals
import com.zendalia.deviceinfo.data.OnlineReadScope
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.network.CustomerQuickCollectionRequest
import com.zendalia.deviceinfo.data.quickCollect
import com.zendalia.deviceinfo.data.quickCollectionCustomer
import com.zendalia.deviceinfo.data.resolveQuickCollection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * protected gets each show action as a callback and decides whether it runs. visibility goes to
 * the sheet, and changed receives every refreshed summary with the type passed to show.
 */
internal class CustomerQuickCollectionCoordinator(
    private val context: Context,
    private val repository: CustomerRepository,
    private val `protected`: (() -> Unit) -> Unit,
    private val visibility: (Boolean) -> Unit = {},
    private val changed: (CustomerBusinessType, CustomerSummary) -> Unit
) {
    // SupervisorJob stops one failed launch from cancelling the scope. Main.immediate keeps the
    // unsynchronized busy, dialog and preference accesses on the main thread.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val preferences = context.applicationContext.getSharedPreferences(
        "quick_collection_recovery", Context.MODE_PRIVATE
    )
    private var dialog: CustomerQuickCollectionSheet? = null
    // Set before each launch and cleared in its finally, so a second tap during a load or submit
    // is ignored.
    private var busy = false

    fun show(customer: CustomerSummary, type: CustomerBusinessType) {
        `protected` guard@{
            if (busy || dialog?.isShowing() == true) return@guard
            busy = true
            scope.launch {
                try {
                    val key = key(customer.customerId)
                    val pending = preferences.getString(key, null)
                    // A leftover id means an earlier collection has an unknown outcome. The flow
                    // settles it, clears the key and refreshes instead of opening a new sheet, so
                    // the customer is not charged twice.
                    if (pending != null) {
                        repository.resolveQuickCollection(customer.customerId, pending)
                        preferences.edit().remove(key).commit()
                        refresh(customer.customerId, type)
                        message("原结算收款已确认")
                        return@launch
                    }
                    val quickContext = repository.quickCollectionCustomer(customer.customerId)
                    val qualified = quickContext.customer.summary.toCustomerSummary()
                    changed(type, qualified)
                    // signum() <= 0 covers both zero and credit balances. For example, a totalDebt
                    // of 0.00 shows a toast and opens no sheet.
                    if (qualified.totalDebt.signum() <= 0) {
                        message("该客户当前没有应收金额")
                        return@launch
                    }
                    // requireNotNull throws when no account is active, and the generic catch below
                    // turns that into a toast.
                    dialog = CustomerQuickCollectionSheet(
                        context = context,
                        customer = qualified,
                        storeID = repository.expectedStoreId,
                        accountID = requireNotNull(repository.activeAccountId),
                        onBottomSafeAreaVisibilityChanged = visibility,
                        useBuiltInKeyboard = quickContext.useBuiltInKeyboard,
                        paymentMethods = quickContext.paymentMethods,
                        employee = quickContext.employee,
                        names = quickContext.names
                    ) { request ->
                        submit(qualified.customerId, type, request, quickContext.employee)
                    }
                    dialog?.showSheet()
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Only definite client-side rejections clear the stored id. Network failures,
                    // timeouts and the listed pending codes keep it, so the next attempt resolves
                    // instead of resubmitting.
                    if (terminal(error)) preferences.edit().remove(key(customer.customerId)).commit()
                    message(error.message ?: "收款信息读取失败，请重试")
                } finally {
                    busy = false
                }
            }
        }
    }

    private fun submit(
        customerID: String,
        type: CustomerBusinessType,
        request: CustomerQuickCollectionRequest,
        employeeSelectable: Boolean
    ) {
        if (busy) return
        busy = true
        scope.launch {
            try {
                val key = key(customerID)
                try {
                    // A stored request id means an earlier collection has an unknown outcome.
                    val pending = preferences.getString(key, null)
                    if (pending != null) {
                        repository.resolveQuickCollection(customerID, pending)
                    } else {
                        // The prefix is stored with the id, so a later resolveQuickCollection call
                        // receives whether the request was employee-selectable.
                        val prefix = if (employeeSelectable) "employee:" else ""
                        // The id is committed synchronously before the network call, and nothing
                        // is sent if that write fails. Without it, a crash after sending would
                        // leave nothing to reconcile against.
                        check(preferences.edit().putString(key, prefix + request.clientRequestId).commit()) {
                            "无法保存收款核实编号，请重试"
                        }
                        repository.quickCollect(customerID, request, employeeSelectable)
                    }
                    // A failed clear throws an exception that is not an ApiException. terminal
                    // returns false for it, so the sheet shows result-unknown instead of allowing
                    // a fresh attempt.
                    check(preferences.edit().remove(key).commit()) {
                        "收款已成功，请重新核实"
                    }
                    // A refresh failure here only changes the toast text; the collection still
                    // counts as done.
                    val verified = try {
                        refresh(customerID, type)
                        true
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        false
                    }
                    dialog?.dismiss()
                    dialog = null
                    message(if (verified) "收款成功" else "收款成功，资料刷新失败，请重新读取")
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    // Non-terminal errors keep the sheet open and the stored id in place. Terminal
                    // errors clear the id, close the sheet and attempt a refresh whose failure is
                    // ignored.
                    if (!terminal(error)) {
                        dialog?.resultUnknown((error.message ?: "结果尚待核实") + "，请勿重复收款")
                    } else {
                        preferences.edit().remove(key).commit()
                        dialog?.dismiss()
                        dialog = null
                        message(error.message ?: "收款失败，请刷新重试")
                        try {
                            refresh(customerID, type)
                        } catch (refreshError: CancellationException) {
                            throw refreshError
                        } catch (ignored: Exception) {
                        }
                    }
                }
            } finally {
                busy = false
            }
        }
    }

    private suspend fun refresh(customerID: String, type: CustomerBusinessType) {
        // Invalidates every online read scope for this customer before refetching, so the reported
        // summary is not stale.
        OnlineDataSignals.invalidate(setOf(OnlineReadScope.ALL), customerId = customerID)
        changed(type, repository.customer(customerID).summary.toCustomerSummary())
    }

    // Scoping the key by environment, account and store means an id stored under one account or
    // store is never resolved under another.
    private fun key(customerID: String): String =
        "${repository.api.environmentIdentity}|${repository.activeAccountId}|" +
            "${repository.expectedStoreId}|$customerID"

    private fun message(value: String) {
        Toast.makeText(context, value, Toast.LENGTH_LONG).show()
    }

    // For example, a 404 with no listed code is terminal. These are not: 401, 403, 408, 429, any
    // 5xx, non-API errors, or a 409 carrying CLIENT_REQUEST_CONFLICT.
    private fun terminal(error: Exception): Boolean =
        error is ApiException && error.statusCode in 400..499 &&
            error.statusCode !in setOf(401, 403, 408, 429) &&
            error.code !in setOf(
                "CLIENT_REQUEST_PROCESSING", "CLIENT_REQUEST_UNKNOWN",
                "CLIENT_REQUEST_CONFLICT", "ONLINE_NETWORK_REQUIRED"
            )

    // Cancelling the scope stops any running load or submit. A stored request id stays in
    // preferences, so a later show can still settle it.
    fun release() {
        dialog?.dismiss()
        dialog = null
        scope.cancel()
    }
}
