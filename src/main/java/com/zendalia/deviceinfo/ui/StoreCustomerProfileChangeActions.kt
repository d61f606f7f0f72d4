/*
 * Keeps a store page's list of pending customer profile changes loaded, shows it in a sheet and
 * sends the user's answers. Realtime events trigger a reload only while the sheet is open, the
 * page is shown and the app is in the foreground. Reloads run one at a time, and a generation
 * counter drops results from reads that a newer read or a cancel has replaced. Answers also run
 * one at a time: the answered change is removed from the local list, then the dashboard count and
 * sheet are updated. A supplement action opens the customer editor instead of sending an answer.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.OnlineRefreshBindings
import com.zendalia.deviceinfo.R
import com.zendalia.deviceinfo.data.CustomerProfileChangeData
import com.zendalia.deviceinfo.data.network.ApiException
import com.zendalia.deviceinfo.realtime.StoreRealtimeCustomerProfileChangeEvents
import java.util.concurrent.CancellationException
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

fun StorePageView.startCustomerProfileChangeSync() {
    customerProfileChangePollingJob =
        scope.launch {
            // Events that arrive while the sheet is closed are ignored, not queued, so opening the
            // sheet later depends on openCustomerProfileChanges to load fresh data.
            StoreRealtimeCustomerProfileChangeEvents.events.collect {
                if (customerProfileChangeSheet.isShowing && isShown && OnlineRefreshBindings.isForeground(context)) {
                    refreshCustomerProfileChanges()
                }
            }
        }
}

fun StorePageView.refreshCustomerProfileChanges(openWhenLoaded: Boolean = false) {
    // While a fetch is running, later calls return at once, except a call with openWhenLoaded =
    // true, which replaces the running fetch so the sheet opens when the new one loads.
    if (customerProfileChangeFetchJob?.isActive == true) {
        if (!openWhenLoaded) return
        cancelCustomerProfileChangeRead()
    }
    // The job captures this number. If a cancel moves the counter from 5 to 6 while the job holds
    // 5, the job's result is dropped on return.
    val generation = ++customerProfileChangeGeneration
    customerProfileChangeFetchJob =
        scope.launch {
            try {
                val changes = customerProfileChangeRepository.pending()
                // The same stale, cancelled or hidden check guards every branch after the
                // suspending call, so no outdated result reaches the UI.
                if (!isActive || generation != customerProfileChangeGeneration || !isShown) return@launch
                // A change for another store throws IllegalStateException, which the generic catch
                // handles, so the previous list is kept.
                check(changes.all { it.storeId == activeStoreId })
                customerProfileChanges = changes
                dashboardContent.customerProfileChangeCount = changes.size
                if (customerProfileChangeSheet.isShowing) customerProfileChangeSheet.update(changes)
                if (openWhenLoaded) customerProfileChangeSheet.show(changes)
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that a cancelled job ends as cancelled instead of
                // being reported as a load failure.
                throw error
            } catch (error: ApiException) {
                if (!isActive || generation != customerProfileChangeGeneration || !isShown) return@launch
                // An error message is shown only when the user asked to open the sheet and
                // handleTerminalApiFailure did not already take the error.
                if (!handleTerminalApiFailure(error) && openWhenLoaded) {
                    onFlashMessage(R.string.store_customer_profile_change_load_failed, MessageType.ERROR)
                }
            } catch (_: Exception) {
                if (!isActive || generation != customerProfileChangeGeneration || !isShown) return@launch
                if (openWhenLoaded) onFlashMessage(R.string.store_customer_profile_change_load_failed, MessageType.ERROR)
            }
        }
}

internal fun StorePageView.cancelCustomerProfileChangeRead() {
    // Bumping the generation also invalidates a read whose network call has already returned but
    // has not yet applied its result.
    customerProfileChangeGeneration += 1L
    customerProfileChangeFetchJob?.cancel()
    customerProfileChangeFetchJob = null
}

fun StorePageView.openCustomerProfileChanges() {
    // The cached list is shown at once and refreshed in the background; with nothing cached, the
    // sheet waits for the first load.
    if (customerProfileChanges.isNotEmpty()) {
        customerProfileChangeSheet.show(customerProfileChanges)
        refreshCustomerProfileChanges()
    } else {
        refreshCustomerProfileChanges(openWhenLoaded = true)
    }
}

fun StorePageView.handleCustomerProfileChangeAction(
    action: CustomerProfileChangeAction,
    change: CustomerProfileChangeData,
) {
    if (!change.canReview) return
    // A tap while an answer is in flight is ignored, not queued.
    if (customerProfileChangeResponseJob?.isActive == true) return
    customerProfileChangeResponseJob =
        scope.launch {
            try {
                if (action == CustomerProfileChangeAction.SUPPLEMENT) {
                    val detail = customerRepository.customer(change.customerId)
                    // An unknown customer type makes valueOf throw; the generic catch then shows
                    // the respond-failed message.
                    val customerType = CustomerBusinessType.valueOf(detail.summary.customerType)
                    val categoryId = detail.summary.groupId
                    val categoryName =
                        categoryId?.let { id ->
                            customerGroupRepository.list(activeStoreId)
                                .single { it.id.toString() == id && it.customerType == customerType.name }.name
                        } ?: context.getString(R.string.customer_category_ungrouped)
                    if (!isActive) return@launch
                    customerProfileChangeSheet.dismiss()
                    customerProfileEditor.openCreated(
                        customer = detail,
                        businessTypeName = context.getString(customerType.labelRes),
                        categoryName = categoryName,
                        otherCustomerNames = emptySet(),
                        onOpen = onSupplementCustomer,
                        onCustomerUpdated = { refreshCustomerProfileChanges(); invalidateHomePage() },
                        onCustomerDeleted = { refreshCustomerProfileChanges(); invalidateHomePage() },
                    )
                    // Supplementing sends no answer, so the change stays pending until an editor
                    // callback refreshes the list.
                    return@launch
                }
                val response =
                    when (action) {
                        CustomerProfileChangeAction.APPROVE -> "APPROVE"
                        CustomerProfileChangeAction.REJECT -> "REJECT"
                        CustomerProfileChangeAction.REVERT -> "REVERT"
                        CustomerProfileChangeAction.DISMISS -> "DISMISS"
                        else -> "KEEP"
                    }
                customerProfileChangeRepository.respond(change.changeKey, response)
                // The local list is filtered by changeKey instead of being reloaded, so the sheet
                // updates without another request.
                customerProfileChanges = customerProfileChanges.filterNot { it.changeKey == change.changeKey }
                dashboardContent.customerProfileChangeCount = customerProfileChanges.size
                customerProfileChangeSheet.update(customerProfileChanges)
                invalidateHomePage()
                val message =
                    when (action) {
                        CustomerProfileChangeAction.APPROVE -> R.string.customer_change_approved
                        CustomerProfileChangeAction.REJECT -> R.string.customer_change_rejected
                        CustomerProfileChangeAction.REVERT -> R.string.store_customer_profile_change_reverted
                        CustomerProfileChangeAction.DISMISS -> R.string.store_customer_created_dismissed
                        else -> R.string.store_customer_profile_change_kept
                    }
                onFlashMessage(message, MessageType.TIP)
            } catch (error: CancellationException) {
                throw error
            } catch (error: ApiException) {
                if (!handleTerminalApiFailure(error)) {
                    onFlashMessage(
                        if (error.code == "CUSTOMER_VERSION_CONFLICT") {
                            R.string.store_customer_profile_change_version_conflict
                        } else {
                            R.string.store_customer_profile_change_respond_failed
                        },
                        MessageType.ERROR,
                    )
                    // After a version conflict or another API failure, the list is reloaded so the
                    // sheet matches the server.
                    refreshCustomerProfileChanges()
                }
            } catch (_: Exception) {
                // Non-API failures show only a message, without the reload.
                onFlashMessage(R.string.store_customer_profile_change_respond_failed, MessageType.ERROR)
            }
        }
}
