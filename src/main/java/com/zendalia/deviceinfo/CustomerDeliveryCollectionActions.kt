/*
 * Runs the server mutations and paging behind the pending-delivery and payment-collection
 * worklist, as extensions on the worklist coordinator. Every entry point checks and sets the
 * shared operationRunning flag, so only one such operation is in flight at a time. It then
 * launches its work in the coordinator's scope and clears the flag in finally. Cancellation is
 * always rethrown. Other failures become warnings unless handleTerminalApiFailure consumes the
 * ApiException. The method sheet opened by openConfiguredCollection calls back into
 * submitCollection with the user's choice.
 */
package com.zendalia.deviceinfo

import android.util.Log
import com.zendalia.deviceinfo.data.menuOrder
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.data.optionEnabled
import com.zendalia.deviceinfo.ui.CustomerDeliveryCompletionDraft
import com.zendalia.deviceinfo.ui.DeliveryCollectionCard
import com.zendalia.deviceinfo.ui.DeliveryCollectionChoice
import com.zendalia.deviceinfo.ui.DeliveryCollectionMethod
import com.zendalia.deviceinfo.ui.MessageType
import com.zendalia.deviceinfo.ui.PendingDeliveryCustomer
import com.zendalia.deviceinfo.ui.canRecordDeliveryCollectionLedger
import com.zendalia.deviceinfo.ui.employeeAccessContext
import com.zendalia.deviceinfo.ui.receiptOptions
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

internal fun CustomerDeliveryWorklistCoordinator.submitAllocatedDelivery(customer: PendingDeliveryCustomer, draft: CustomerDeliveryCompletionDraft) {
        // An early rejection still calls finishSubmission(false), so the completion sheet is never
        // left waiting for a result.
        if (operationRunning || !requireDeliveryMutationAllowed()) {
            completionSheet.finishSubmission(false)
            return
        }
        operationRunning = true
        scope.launch {
            try {
                // Sends the task's key and version with the draft. A 409 from this call is
                // reported below as a stale adjustment rather than a generic failure.
                repository.completeAllocated(customer.taskKey, customer.taskVersion, draft)
                completionSheet.finishSubmission(true)
                onCustomerTaskSnapshotInvalidated()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // SHARED_DELIVERY_RESOLVED counts as success for the sheet and refreshes home
                // reads, but the customer task snapshot is not invalidated on this path.
                if (error is ApiException && error.code == "SHARED_DELIVERY_RESOLVED") {
                    completionSheet.finishSubmission(true)
                    homeReads.refresh()
                } else {
                    Log.w("DeliveryWorklist", "Allocated delivery was not confirmed", error)
                    completionSheet.finishSubmission(false)
                    if (error !is ApiException || !handleTerminalApiFailure(error)) {
                        showMessage(if (error is ApiException && error.statusCode == 409) R.string.delivery_adjustment_stale else R.string.customer_delivery_worklist_failed, MessageType.WARNING)
                    }
                }
                // Leaving here skips the refresh after the try, so that refresh only follows a
                // confirmed completion. The finally block still clears the flag.
                return@launch
            } finally {
                operationRunning = false
            }
            homeReads.refresh()
        }
    }

internal fun CustomerDeliveryWorklistCoordinator.submitCollection(card: DeliveryCollectionCard, choice: DeliveryCollectionChoice) {
        val method = choice.method
        // A busy coordinator or blank collection key returns silently, without a message.
        if (operationRunning || card.collectionKey.isBlank() || !requireDeliveryMutationAllowed()) return
        // The ledger method is checked again against the employee's access for the active store,
        // independent of what the sheet allowed.
        if (method == DeliveryCollectionMethod.LEDGER && !canRecordDeliveryCollectionLedger(context.employeeAccessContext(), activeStoreId)) return
        operationRunning = true
        // The card stays marked as submitting until finally clears it, whatever the outcome.
        pageView.setCollectionSubmitting(card.collectionKey, true)
        scope.launch {
            try {
                repository.confirmCollection(card.collectionKey, card.version, method.name, choice.parts, choice.paymentMethodKey)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("DeliveryWorklist", "Collection requires server reconciliation", error)
                if (error !is ApiException || !handleTerminalApiFailure(error)) showMessage(R.string.customer_delivery_payment_failed, MessageType.WARNING)
            } finally {
                // Home reads refresh after success and failure alike, so the card reflects the
                // server's state either way.
                operationRunning = false; pageView.setCollectionSubmitting(card.collectionKey, false); homeReads.refresh()
            }
        }
    }

internal fun CustomerDeliveryWorklistCoordinator.loadMoreCollections() {
        val cursor = pageView.collectionNextCursor
        val group = pageView.selectedPageGroup
        // A blank cursor means there is no further page, so nothing is requested.
        if (operationRunning || cursor.isBlank()) return
        operationRunning = true
        scope.launch {
            // The page is only appended if group, tab and cursor are still the ones it was requested for.
            try { val payload = repository.collections(cursor, group); if (pageView.selectedPageGroup == group && pageView.selectedPageTab == "PENDING_PAYMENT" && pageView.collectionNextCursor == cursor) pageView.appendCollections(payload) }
            catch (error: CancellationException) { throw error }
            catch (_: Exception) { showMessage(R.string.customer_delivery_worklist_failed, MessageType.WARNING) }
            finally { operationRunning = false }
        }
    }

internal fun CustomerDeliveryWorklistCoordinator.openConfiguredCollection(card: DeliveryCollectionCard) {
        if (operationRunning || !requireDeliveryMutationAllowed()) return
        operationRunning = true; pageView.setCollectionSubmitting(card.collectionKey, true)
        scope.launch {
            try {
                // Mutation permission is checked again after the suspending load. Returning here
                // still runs finally, which clears the flag and the submitting mark.
                val data = paymentRepository.load(); val options = data.receiptOptions("DELIVERY"); if (!requireDeliveryMutationAllowed()) return@launch
                pageView.deliveryListSection.collectionMethodSheet.showSheet(card, canRecordLedger = canRecordDeliveryCollectionLedger(context.employeeAccessContext(), activeStoreId), menuOrder = data.menuOrder("DELIVERY"), receiptOptions = options) { choice -> submitCollection(card, choice) }
            } catch (error: CancellationException) { throw error }
            catch (_: Exception) { showMessage(R.string.payment_management_load_failed, MessageType.WARNING) }
            finally { operationRunning = false; pageView.setCollectionSubmitting(card.collectionKey, false) }
        }
    }
