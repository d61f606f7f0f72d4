/*
 * Decides whether an employee's access payload lets them browse a customer type, or a single
 * customer, in a given store. A live access context, when present, is checked in place of the
 * payload itself, and a null payload always denies.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload

fun EmployeeAccessPayload?.canBrowseCustomerType(customerType: String, storeId: String): Boolean {
    // A live access context takes precedence over the cached payload; a disallowed one denies browsing.
    if (this?.liveAccessContext?.isAllowed == false) return false
    val access = this?.liveAccessContext ?: this ?: return false
    // Only the DELIVERY and PURCHASE types can pass, and only for an enabled payload whose storeId
    // matches.
    if (!access.enabled || access.storeId != storeId || customerType !in setOf("DELIVERY", "PURCHASE")) return false
    // `&&` binds tighter than `||`, so owners pass outright, while others need live access for the
    // type plus at least one non-blank group or customer id.
    return access.isOwner || access.hasLive(customerType) && (
        access.customerGroupsFor(customerType).any { it.isNotBlank() } ||
            access.customerIdsFor(customerType).any { it.isNotBlank() }
        )
}

fun EmployeeAccessPayload?.canBrowseCustomer(customer: StoreCustomerSummary, storeId: String): Boolean {
    if (this?.liveAccessContext?.isAllowed == false) return false
    val access = this?.liveAccessContext ?: this ?: return false
    if (!access.canBrowseCustomerType(customer.customerType, storeId)) return false
    if (access.isOwner) return true
    val grantedGroups = access.customerGroupsFor(customer.customerType)
    // A null groupId counts as "ungrouped", so granting "ungrouped" admits customers without a
    // group, and "all-customers" admits every customer of that type.
    return access.has(customer.customerType) && (
        "all-customers" in grantedGroups ||
            (customer.groupId ?: "ungrouped") in grantedGroups ||
            customer.id in access.customerIdsFor(customer.customerType)
        )
}
