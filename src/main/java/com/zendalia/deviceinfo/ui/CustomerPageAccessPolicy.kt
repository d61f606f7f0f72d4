/*
 * Works out which customer types and management features the customer page may offer, from an
 * access payload that may be null.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.canBrowseCustomerType
import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload

internal fun customerPageBusinessTypes(
    access: EmployeeAccessPayload?,
    storeId: String
): List<CustomerBusinessType> {
    return CustomerBusinessType.entries.filter { businessType ->
        access.canBrowseCustomerType(businessType.name, storeId)
    }
}

internal fun customerPageHasStoreManagement(
    access: EmployeeAccessPayload?,
    storeId: String
): Boolean {
    // Prefers the live access context when there is one. A null payload gives false, because the
    // store id comparison fails.
    val resolved = access?.liveAccessContext ?: access
    return resolved?.storeId == storeId &&
        resolved.isAllowed &&
        resolved.hasLive("STORE_MANAGEMENT")
}
