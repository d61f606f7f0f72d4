/*
 * Opens a dialog that adds or deducts a customer deposit on a purchase receipt that is paid in
 * cash and prepaid by the carrier. The code takes the payment interlock, loads the receipt context
 * and bootstrap data, and checks that the record, account, store and running task still match the
 * pending customer. It then shows a deposit form in a managed panel editor. On confirm, it either
 * submits a new change under a generated client request ID, saved to preferences before the call,
 * or asks the server how an earlier unanswered request turned out. The panel holds the interlock
 * until it closes.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.SessionStorageScope
import com.zendalia.deviceinfo.data.network.ApiException
import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Returns at once when a payment job is already running or the customer is not a carrier-prepaid
 * cash receipt payment. Otherwise it launches one coroutine that builds the dialog; submits run in
 * their own launches.
 */
internal fun PurchasePageView.showPurchaseReceiptDeposit(
    customer: PurchasePendingPaymentCustomer,
    deduct: Boolean,
) {
    if (customerPaymentJob != null || !customer.isReceiptPayment || customer.prepaymentPayer != "CARRIER" ||
        customer.paymentMethodCode != "CASH"
    ) {
        return
    }
    // The job is assigned before it runs, so the guard above turns away a second call until the
    // finally block clears the job.
    customerPaymentJob =
        scope.launch {
            // This becomes true once the panel is fully set up, or when the interlock was never
            // acquired, so every other exit before that point lets the finally block release it.
            var keepInterlock = false
            try {
                if (!paymentInterlock.acquire()) {
                    keepInterlock = true
                    return@launch
                }
                val receiptContext = customerRepository.api.receiptModificationContext(customer.taskKey, customer.releaseId)
                val record = receiptContext.record
                // A failed require throws IllegalArgumentException, which the outer catch turns
                // into the refresh warning. For example, a record at payment version 4 against a
                // customer entry at version 3 ends there.
                require(
                    record.receiptKey == customer.releaseId &&
                        record.customerId == customer.customerId &&
                        record.paymentVersion == customer.paymentVersion &&
                        !record.returnedForModification,
                )
                val bootstrap = customerRepository.api.bootstrap()
                // Account, store and window attachment are checked again after the suspending
                // calls, since any of them may have changed meanwhile.
                require(
                    bootstrap.user.id == activeAccountId && bootstrap.activeStore?.id == activeStoreId && isAttachedToWindow,
                )
                require(receiptContext.task.taskKey == homeReads.runningTask()?.taskKey)
                // When the settings are missing or validated() yields null, the built-in keyboard
                // is used.
                val useBuiltIn =
                    bootstrap.personalCommonSettings
                        ?.validated()
                        ?.useBuiltInKeyboard ?: true
                val title = if (deduct) "扣除押金" else "添加押金"
                val panels = ManagedDeliveryProfilePanels(context = context, onBottomSafeAreaVisibilityChanged = onBottomSafeAreaVisibilityChanged)
                // A missing available cash amount fails requireNotNull, and the outer catch
                // handles it like any other opening failure.
                val form =
                    PurchaseDepositForm(
                        context = context,
                        payable = BigDecimal(record.paymentAmount),
                        deposit = BigDecimal(record.customerDepositBalance),
                        cash = BigDecimal(requireNotNull(receiptContext.availableCashAmount)),
                        deduct = deduct,
                        enabled = useBuiltIn,
                        resize = panels::refreshAccessory,
                    )
                val input = form.input
                val drawer = form.drawer
                val requestPreferences = context.getSharedPreferences("purchase_deposit_requests", android.content.Context.MODE_PRIVATE)
                // Submitted requests are kept until their outcome is confirmed, so an unanswered one can be verified later.
                val storageKey = "https://app.store.example.${SessionStorageScope.key}.$activeAccountId.$activeStoreId.${customer.releaseId}.$deduct"
                var unknownRequest =
                    requestPreferences.getString(storageKey, null)?.let { Json.parseToJsonElement(it).jsonObject }
                // A stored request means an earlier submit never got a definite answer, so the
                // primary action verifies it instead of submitting again.
                var awaitingResult = unknownRequest != null
                panels.alwaysShowSaveActions = true
                panels.primaryTitle = if (awaitingResult) "核实原请求" else "确认$title"
                // While a result is pending the explicit cancel does nothing, which keeps the user
                // from leaving an unverified request behind.
                panels.explicitCancel = { if (!awaitingResult) panels.dismiss() }
                // Closing the panel is the one place that releases the interlock once
                // keepInterlock has been set.
                panels.onClosed = {
                    drawer.hide()
                    paymentInterlock.release()
                }
                panels.editor(
                    title = title,
                    name = customer.customerName,
                    content = form.root,
                    validate = { awaitingResult || form.validate() },
                    completed = {
                        drawer.hide()
                        scope.launch {
                            try {
                                if (!awaitingResult) {
                                    // A failed check throws IllegalStateException into the catch
                                    // below, with awaitingResult still false, so the form stays
                                    // editable.
                                    check(
                                        isAttachedToWindow &&
                                            homeReads.runningTask()?.taskKey == customer.taskKey &&
                                            paymentInterlock.requireActive(),
                                    )
                                    // The expected payment and balance versions let the server
                                    // reject a change made against stale data; the amount is sent
                                    // as the trimmed input text.
                                    val generatedRequest =
                                        buildJsonObject {
                                            put("clientRequestId", UUID.randomUUID().toString())
                                            put("expectedPaymentVersion", record.paymentVersion)
                                            put("expectedBalanceVersion", record.customerBalanceVersion)
                                            put("depositAmount", input.text.toString().trim())
                                        }
                                    // The state is switched and the request committed
                                    // synchronously before the network call. If the call fails or
                                    // the process dies, the next open finds the request and
                                    // verifies it instead of resubmitting. If commit returns
                                    // false, check throws while awaitingResult is already true.
                                    unknownRequest = generatedRequest
                                    awaitingResult = true
                                    check(
                                        requestPreferences
                                            .edit()
                                            .putString(storageKey, generatedRequest.toString())
                                            .commit(),
                                    ) {
                                        "无法保存原请求，请核实后重试。"
                                    }
                                    val result =
                                        customerRepository.api.changePurchaseReceiptDeposit(
                                            customer.taskKey,
                                            customer.releaseId,
                                            deduct,
                                            generatedRequest,
                                        )
                                    // Success requires the same receipt and customer and a payment
                                    // version strictly above the one loaded.
                                    require(
                                        result.record.receiptKey == record.receiptKey &&
                                            result.record.customerId == record.customerId &&
                                            result.record.paymentVersion > record.paymentVersion,
                                    )
                                    unknownRequest = null
                                    awaitingResult = false
                                } else {
                                    // Verification path: it looks up the stored clientRequestId on
                                    // the server.
                                    val request = requireNotNull(unknownRequest)
                                    val requestId = request.getValue("clientRequestId").jsonPrimitive.content
                                    val resolution = customerRepository.api.resolveClientRequest(requestId)
                                    // The resolution must echo the same ID. Unless its state is
                                    // PROCESSING or NOT_APPLIED, its operation must equal the
                                    // deposit endpoint for this task, release and direction.
                                    require(
                                        resolution.requestId == requestId &&
                                            (
                                                resolution.state in setOf("PROCESSING", "NOT_APPLIED") ||
                                                    resolution.operation ==
                                                    "POST /api/v1/store/tasks/${customer.taskKey}/purchase-receipts/${customer.releaseId}/" +
                                                    if (deduct) "deposit-deductions" else "deposits"
                                            ),
                                    )
                                    // NOT_APPLIED and FAILED clear the stored request, report
                                    // failure, lock the input and allow a plain dismiss, then
                                    // return before the success steps. SUCCEEDED checks for a 2xx
                                    // status and a matching data.record in the saved body, then
                                    // falls through to the success steps. Any other state throws
                                    // and stays in verification mode.
                                    when (resolution.state) {
                                        "NOT_APPLIED", "FAILED" -> {
                                            unknownRequest = null
                                            awaitingResult = false
                                            requestPreferences.edit().remove(storageKey).commit()
                                            panels.finishSaving(Result.failure(IllegalStateException("原操作未成功，请关闭并刷新后重新操作。")))
                                            input.isEnabled = false
                                            panels.explicitCancel = { panels.dismiss() }
                                            return@launch
                                        }
                                        "SUCCEEDED" -> {
                                            val savedRecord =
                                                requireNotNull(resolution.responseBody)
                                                    .jsonObject
                                                    .getValue("data")
                                                    .jsonObject
                                                    .getValue("record")
                                                    .jsonObject
                                            require(
                                                resolution.responseStatus in 200..299 &&
                                                    savedRecord.getValue("receiptKey").jsonPrimitive.content == record.receiptKey &&
                                                    savedRecord.getValue("customerId").jsonPrimitive.content == record.customerId,
                                            )
                                        }
                                        else -> {
                                            error("提交结果仍待确认，请稍后核实原请求。")
                                        }
                                    }
                                }
                                // Both the submit and the verified-success paths end here: drop
                                // the stored request, close the save, invalidate the task snapshot
                                // and reload customers.
                                requestPreferences.edit().remove(storageKey).commit()
                                panels.finishSaving(Result.success(Unit))
                                onCustomerTaskSnapshotInvalidated()
                                refreshPurchaseCustomers()
                            } catch (cause: CancellationException) {
                                throw cause
                            } catch (cause: Exception) {
                                // A definitive client error means the request was not applied and need not be verified.
                                if (cause is ApiException &&
                                    cause.statusCode in 400..499 &&
                                    cause.statusCode !in setOf(401, 403, 408, 429) &&
                                    cause.code !in
                                    setOf(
                                        "CLIENT_REQUEST_PROCESSING",
                                        "CLIENT_REQUEST_UNKNOWN",
                                        "CLIENT_REQUEST_CONFLICT",
                                        "ONLINE_NETWORK_REQUIRED",
                                    )
                                ) {
                                    // For example, a 422 with any unlisted code clears the request
                                    // so the amount can be edited and sent again. A 429 or a
                                    // CLIENT_REQUEST_PROCESSING code keeps it stored for
                                    // verification.
                                    awaitingResult = false
                                    unknownRequest = null
                                    requestPreferences.edit().remove(storageKey).commit()
                                }
                                // After any failure the dialog follows awaitingResult: a mandatory
                                // choice and locked input while verification is needed, and
                                // editable input otherwise. setChanged keeps the save action
                                // available for a retry.
                                panels.mandatoryChoice = awaitingResult
                                panels.finishSaving(Result.failure(cause))
                                input.isEnabled = !awaitingResult
                                panels.primaryTitle = if (awaitingResult) "核实原请求" else "确认$title"
                                panels.setChanged(true)
                            }
                        }
                    },
                )
                // The keyboard drawer is attached as the bottom accessory only when the built-in
                // keyboard is in use.
                if (useBuiltIn) panels.bottomAccessory(drawer.root)
                // A restored request shows its original amount read-only, blocks cancelling and
                // prompts the user to verify.
                unknownRequest?.let { request ->
                    input.setText(request.getValue("depositAmount").jsonPrimitive.content)
                    input.isEnabled = false
                    panels.mandatoryChoice = true
                    panels.setCancelable(false)
                    panels.validationError("上次提交结果待确认，请核实原请求。")
                }
                form.refreshSummary()
                panels.setChanged(true)
                // From here the interlock belongs to the panel's close handler rather than the
                // finally block.
                keepInterlock = true
                if (useBuiltIn && !awaitingResult) {
                    // post queues the drawer opening until after the current UI work, and it is
                    // skipped if the panel has closed by then.
                    input.post { if (panels.isShowing) drawer.open(input) }
                }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown; the finally block still clears the job and the
                // interlock.
                throw cause
            } catch (_: Exception) {
                // Any opening failure, including the require checks, shows the refresh-required
                // warning and reloads the customer list.
                onFlashMessage(R.string.purchase_receipt_refresh_required, MessageType.WARNING)
                refreshPurchaseCustomers()
            } finally {
                // Clearing the job here allows the dialog to be opened again once this launch
                // ends, however it ends.
                customerPaymentJob = null
                if (!keepInterlock) {
                    paymentInterlock.release()
                }
            }
        }
}
