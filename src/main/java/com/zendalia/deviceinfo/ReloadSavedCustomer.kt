/*
 * Reloads a saved customer by id, passes the fresh summary to the worklist, then reconciles the
 * worklist; failures other than cancellation become a logged warning instead.
 */
package com.zendalia.deviceinfo

import android.util.Log

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.ui.MessageType

import java.util.concurrent.CancellationException

private suspend fun CustomerDeliveryWorklistCoordinator.reloadSavedCustomer(customer: StoreCustomerDetail) =
    try {
        val refreshedCustomer = customerRepository.customer(customer.summary.id)
        onCustomerProfileUpdated(refreshedCustomer.summary)
        reconcileWorklistAfterCustomerProfileChange()
    } catch (cancellation: CancellationException) {
        // Rethrown so that coroutine cancellation is never reported as a failed profile load.
        throw cancellation
    } catch (exception: Exception) {
        Log.w("DeliveryWorklist", "Customer saved but profile refresh failed", exception)
        showMessage(R.string.customer_load_failed, MessageType.WARNING)
    }
