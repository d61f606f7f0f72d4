/*
 * Rules for creating customers. Store managers may create customers of every type they can read
 * and choose any group for them; other employees may create a customer only of a type they can
 * browse and only into a group they are granted ("all-customers" grants every group, and a
 * customer without a group needs "ungrouped"). Finance fields of a customer are editable with the
 * CUSTOMER_FINANCE_EDIT capability. initialCreationProfile turns the creation page's form into
 * the profile sent with the new customer.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.canBrowseCustomerType
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload
import com.zendalia.deviceinfo.data.network.StoreCustomerUpdateRequest
import com.zendalia.deviceinfo.data.updateRequest

internal data class CustomerCreationPolicy(val canCreate: Boolean, val canManage: Boolean)

internal fun customerCreationPolicy(
    access: EmployeeAccessPayload?,
    storeId: String,
    type: CustomerBusinessType,
    groupId: String?
): CustomerCreationPolicy {
    if (!access.canBrowseCustomerType(type.name, storeId)) return CustomerCreationPolicy(canCreate = false, canManage = false)
    if (customerPageHasStoreManagement(access, storeId)) return CustomerCreationPolicy(canCreate = true, canManage = true)
    val granted = (access?.liveAccessContext ?: access)?.customerGroupsFor(type.name).orEmpty()
    return CustomerCreationPolicy(
        canCreate = ALL_CUSTOMER_CATEGORY_ID in granted || (groupId ?: DEFAULT_CUSTOMER_CATEGORY_ID) in granted,
        canManage = false
    )
}

internal fun canEditCustomerFinance(access: EmployeeAccessPayload?): Boolean =
    (access?.liveAccessContext ?: access)?.has("CUSTOMER_FINANCE_EDIT") == true

internal fun initialCreationProfile(profile: CustomerEditData): StoreCustomerUpdateRequest {
    val type = if (profile.isPurchaseCustomer) CustomerBusinessType.PURCHASE else CustomerBusinessType.DELIVERY
    return profile
        .toStoreCustomerSaveDraft(emptyCustomerCreationDetail(type, customerGroupIdOrNull(profile.categoryId, type)))
        .updateRequest(emptyList())
}
