/*
 * Opens customer profiles in the detail page. The managed variants always pass editing rights and
 * hand their save and delete callbacks straight through. After the simple profile saves, the
 * caller is told and the task list that matches the customer's type is refreshed.
 */
@file:JvmName("MainCustomerProfileRoutesKt")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreCustomerDetail
import com.zendalia.deviceinfo.data.StoreCustomerSummary
import com.zendalia.deviceinfo.ui.CustomerEditData

internal fun MainActivity.openManagedCustomerProfile(
    data: CustomerEditData,
    save: (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
    delete: (CustomerEditData, (Result<Unit>) -> Unit) -> Unit,
) {
    // Opens the profile in its viewing state; the next function opens the same profile straight
    // into editing.
    detailPageCoordinator.showCustomerProfile(
        data = data,
        onSaveRequest = save,
        onDeleteRequest = delete,
        managementEntry = true,
    )
}

internal fun MainActivity.editManagedCustomerProfile(
    data: CustomerEditData,
    save: (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
    delete: (CustomerEditData, (Result<Unit>) -> Unit) -> Unit,
) {
    detailPageCoordinator.showCustomerProfileForEditing(
        data = data,
        onSaveRequest = save,
        onDeleteRequest = delete,
        managementEntry = true,
    )
}

/** Opens the simple customer profile and refreshes the affected task list after a save. */
internal fun MainActivity.openSimpleCustomerProfile(
    customer: StoreCustomerDetail,
    names: Set<String>,
    updated: (StoreCustomerSummary) -> Unit,
) {
    detailPageCoordinator.showSimpleCustomerProfile(
        customer = customer,
        names = names,
    ) { saved ->
        updated(saved)
        // Purchase customers refresh the purchase page's tasks; every other type refreshes the
        // delivery worklist.
        if (saved.customerType == "PURCHASE") {
            purchasePageView.refreshCustomerTasks()
        } else if (hasCustomerDeliveryWorklistCoordinator()) {
            customerDeliveryWorklistCoordinator.refresh(showProgress = false)
        }
    }
}
