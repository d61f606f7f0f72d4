/*
 * Follows the same steps as openCustomerDetail: reloads the customer by id, reports its summary,
 * then passes the fetched detail and every callback to openCreated.
 */
package com.zendalia.deviceinfo.ui

internal suspend fun CustomerPageServerCoordinator.openCreatedCustomerDetail(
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
    val detail = repository.customer(current.customerId)
    // The summary goes out before openCreated runs, so the caller's list already holds the server
    // copy when the detail opens.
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
