/*
 * Refetches a customer by id, pushes its refreshed summary through onCustomerUpdated, then opens
 * the detail view through openCreated with the same names and callbacks.
 */
package com.zendalia.deviceinfo.ui

internal suspend fun CustomerPageServerCoordinator.openCustomerDetail(
    current: CustomerEditData,
    businessTypeName: String,
    categoryName: String,
    otherCustomerNames: Set<String>,
    onOpen: (
        CustomerEditData,
        (CustomerEditData, (Result<CustomerEditData>) -> Unit) -> Unit,
        (CustomerEditData, (Result<Unit>) -> Unit) -> Unit
    ) -> Unit,
    onCustomerUpdated: (CustomerSummary) -> Unit,
    onCustomerDeleted: (String) -> Unit
) {
    // If this fetch throws, the error reaches the caller and neither callback runs.
    val detail = repository.customer(current.customerId)
    onCustomerUpdated(detail.summary.toCustomerSummary())
    openCreated(
        detail,
        businessTypeName,
        categoryName,
        otherCustomerNames,
        onOpen,
        onCustomerUpdated,
        onCustomerDeleted
    )
}
