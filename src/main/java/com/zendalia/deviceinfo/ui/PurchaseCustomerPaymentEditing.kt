/*
 * Extension functions that let the purchase page edit a customer's payment methods and then push
 * the saved profile into the release sheet and the receipt sheet. editReleaseCustomerPayments
 * opens a ManagedDeliveryProfilePanels editor around a PurchasePaymentDestinationView. Its collect
 * step stores a draft, and its onSave step saves that draft in a coroutine, updates
 * emptyBoxCustomerDetail, both sheets and the profile callback, then finishes the editor.
 * saveCustomerPaymentConfiguration does a one-shot save, and customerPaymentJob keeps it to one
 * run at a time. Both rethrow CancellationException so cancellation reaches the scope, and both
 * send ApiException failures to handleTerminalApiFailure.
 */
package com.zendalia.deviceinfo.ui

import android.net.Uri
import android.util.Log
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerSaveProgress
import com.zendalia.deviceinfo.data.StoreCustomerPaymentMethodDraft
import com.zendalia.deviceinfo.data.matchesConfirmedProfile
import com.zendalia.deviceinfo.data.mergePaymentMethodDraft
import com.zendalia.deviceinfo.data.saveAdditionalPaymentMethod
import com.zendalia.deviceinfo.data.network.ApiException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal val PURCHASE_PAGE_TASK_REFRESH_ERROR_CODES = setOf(
    "CUSTOMER_PURCHASE_TASK_NOT_FOUND",
    "CUSTOMER_PURCHASE_TASK_VERSION_CONFLICT",
    "CUSTOMER_PURCHASE_TASK_NOT_CANCELLABLE"
)

/**
 * Hands the rejection straight to the release sheet.
 */
internal fun PurchasePageView.rejectReleasePaymentProfile() {
    emptyBoxReleaseSheet.rejectPaymentProfile()
}

internal fun PurchasePageView.editReleaseCustomerPayments(key: String) {
    // Does nothing unless a customer detail is loaded, one of the two sheets is showing, and no
    // payment editor is already open, so two editors never stack.
    val detail = emptyBoxCustomerDetail ?: return
    if (!emptyBoxReleaseSheet.isShowing && !purchaseReceiptSheet.isShowing) return
    if (releasePaymentEditor?.isShowing == true) return
    val manager = ManagedDeliveryProfilePanels(context) {
        // The bottom safe area stays visible while either sheet is still open, even after the
        // editor hides.
        onBottomSafeAreaVisibilityChanged(it || emptyBoxReleaseSheet.isShowing || purchaseReceiptSheet.isShowing)
    }
    releasePaymentEditor = manager
    manager.alwaysShowSaveActions = true
    manager.primaryTitle = "保存并选用"
    val configuration = detail.toPrepaymentConfiguration()
    // This is null when the key is not among the store choices. The title below then falls back to
    // a fixed label chosen by key.
    val destination = configuration.storeChoices().firstOrNull { it.key == key }
    // Shared by the panel's change callback and onSave. An edit resets it, and a failed save
    // advances it through afterConflictReview.
    var save = CustomerSaveProgress()
    val imagePreupload: (String, String, Uri, (Result<Unit>) -> Unit) -> Unit = { purpose, slotKey, uri, done ->
        scope.launch {
            // The upload result, success or thrown failure, is wrapped in a Result and handed to
            // the panel's callback.
            done(runCatching {
                customerRepository.preuploadImage(detail.summary.id, purpose, slotKey, uri)
            })
        }
    }
    val destinationPanel = PurchasePaymentDestinationView(
        context,
        key,
        destination,
        requestImage,
        imagePreupload,
        manager::validationError
    ) {
        // Any edit in the panel starts save progress over, so the next attempt does not carry
        // state from an earlier failure.
        save = CustomerSaveProgress()
    }
    // Written by collect and read by onSave. Collect reports success only when the panel returns a
    // non-null draft.
    var pendingDraft: PurchasePaymentDestinationDraft? = null
    manager.editor(
        title = destination?.title?.let { "${it}收款资料" } ?: when (key) {
            "WECHAT" -> "微信收款资料"
            "ALIPAY" -> "支付宝收款资料"
            else -> "添加其他方式"
        },
        name = detail.summary.name,
        content = destinationPanel,
        validate = {
            pendingDraft = destinationPanel.collect()
            pendingDraft != null
        },
        completed = {
            pendingDraft?.let { draft ->
                scope.launch {
                    try {
                        // WECHAT, ALIPAY and OTHER are merged into the existing profile. Any other
                        // key goes through saveAdditionalPaymentMethod.
                        val updated = if (key in setOf("WECHAT", "ALIPAY", "OTHER")) {
                            // The stored QR file key of a matching method is carried into the
                            // draft, or an empty key when the customer has no such method yet.
                            val existing = detail.paymentMethods.firstOrNull { it.method == key }
                            val pending = detail.mergePaymentMethodDraft(
                                StoreCustomerPaymentMethodDraft(
                                    key,
                                    draft.payeeName,
                                    draft.information,
                                    existing?.qrFileKey ?: "",
                                    draft.qrUri
                                ),
                                true
                            )
                            try {
                                customerRepository.save(pending, save)
                            } catch (error: CancellationException) {
                                throw error
                            } catch (error: Exception) {
                                // The save may still have been applied; accept it when the reloaded profile confirms it.
                                val refreshed = runCatching {
                                    loadPurchaseCustomerDetail(detail.summary.id)
                                }.getOrNull()
                                // Accepts the reloaded profile as the result only when
                                // matchesConfirmedProfile agrees that it reflects the pending
                                // draft.
                                if (refreshed != null && pending.matchesConfirmedProfile(refreshed, save)) {
                                    refreshed
                                } else throw error
                            }
                        } else {
                            customerRepository.saveAdditionalPaymentMethod(
                                original = detail,
                                id = key,
                                name = draft.name,
                                payeeName = draft.payeeName,
                                qrUri = draft.qrUri,
                                information = draft.information,
                                progress = save
                            )
                        }
                        if (updated.changePendingReview) onFlashMessage(R.string.customer_change_pending_review, MessageType.TIP)
                        emptyBoxCustomerDetail = updated
                        // While the change awaits review, null is passed instead of the key, so
                        // the sheets get the new configuration without this method being selected.
                        emptyBoxReleaseSheet.updatePaymentConfiguration(
                            updated.toPrepaymentConfiguration(),
                            if (updated.changePendingReview) null else key
                        )
                        purchaseReceiptSheet.updatePaymentConfiguration(
                            updated.toPrepaymentConfiguration(),
                            if (updated.changePendingReview) null else key
                        )
                        onCustomerProfileUpdated(updated.summary)
                        manager.finishSaving(Result.success(Unit))
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        // Runs for every non-cancellation failure, before the error kind is
                        // checked.
                        save = save.afterConflictReview()
                        // On a version conflict the customer is reloaded. A failed reload is
                        // reported only when it is an ApiException, and other reload failures are
                        // dropped. In either case the editor fails with a message asking the user
                        // to go back and reopen it.
                        if (error is ApiException && error.code == "CUSTOMER_VERSION_CONFLICT") {
                            // Reload the customer so the sheets show current data before asking to reopen the editor.
                            try {
                                val refreshed = loadPurchaseCustomerDetail(detail.summary.id)
                                emptyBoxCustomerDetail = refreshed
                                emptyBoxReleaseSheet.updatePaymentConfiguration(refreshed.toPrepaymentConfiguration())
                                purchaseReceiptSheet.updatePaymentConfiguration(refreshed.toPrepaymentConfiguration())
                            } catch (refreshError: CancellationException) {
                                throw refreshError
                            } catch (refreshError: Exception) {
                                if (refreshError is ApiException) handleTerminalApiFailure(refreshError)
                            }
                            manager.finishSaving(Result.failure(IllegalStateException("客户资料已变化，请返回并重新打开编辑。")))
                        } else {
                            // Other errors are passed to the editor unchanged. ApiException
                            // failures are also sent to handleTerminalApiFailure.
                            manager.finishSaving(Result.failure(error))
                            if (error is ApiException) handleTerminalApiFailure(error)
                        }
                    }
                }
            }
        }
    )
    // The editor starts in the changed state, and save actions are always shown.
    manager.setChanged(true)
    // Closing the editor also closes the destination panel.
    manager.onClosed = destinationPanel::close
}

internal fun PurchasePageView.saveCustomerPaymentConfiguration(
    update: PurchasePrepaymentPaymentUpdate
) {
    // With no customer loaded there is nothing to save onto, so only the failure message is shown.
    val customer = emptyBoxCustomerDetail ?: run {
        onFlashMessage(R.string.purchase_prepayment_method_save_failed, MessageType.ERROR)
        return
    }
    // A call made while a save is still running is ignored, not queued.
    if (customerPaymentJob != null) return
    customerPaymentJob = scope.launch {
        try {
            val existingMethod = customer.paymentMethods.firstOrNull { currentMethod ->
                currentMethod.method == update.method.value
            }
            // Keeps the stored QR file key of the same method, or an empty key when the customer
            // has none.
            val draft = StoreCustomerPaymentMethodDraft(
                update.method.value,
                update.payeeName,
                update.paymentInformation,
                existingMethod?.qrFileKey.orEmpty(),
                update.qrUri
            )
            // The whole update goes to the repository in one call, including the preferred flag
            // and the contact name.
            val updated = customerRepository.savePurchasePaymentMethod(
                customer,
                draft,
                update.setAsPreferred,
                update.contactName
            )
            emptyBoxCustomerDetail = updated
            emptyBoxReleaseSheet.updatePaymentConfiguration(updated.toPrepaymentConfiguration())
            purchaseReceiptSheet.updatePaymentConfiguration(updated.toPrepaymentConfiguration())
            onCustomerProfileUpdated(updated.summary)
            onFlashMessage(R.string.purchase_prepayment_method_saved, MessageType.TIP)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            Log.e("PurchasePage", "Unable to save purchase customer payment method: ${error.code}", error)
            // The generic failure message appears only when handleTerminalApiFailure reports that
            // it did not handle the error.
            if (!handleTerminalApiFailure(error)) {
                onFlashMessage(R.string.purchase_prepayment_method_save_failed, MessageType.ERROR)
            }
        } catch (error: Exception) {
            Log.e("PurchasePage", "Unable to save purchase customer payment method", error)
            onFlashMessage(R.string.purchase_prepayment_method_save_failed, MessageType.ERROR)
        } finally {
            // Cleared in finally, including on cancellation, so a later call can start a new save.
            customerPaymentJob = null
        }
    }
}
