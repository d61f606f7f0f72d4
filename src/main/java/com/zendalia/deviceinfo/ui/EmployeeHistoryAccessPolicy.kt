/*
 * Works out which history types an employee may view in a store, then reconciles a requested
 * selection with them.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.network.EmployeeAccessPayload

fun employeeHistoryTypes(
    access: EmployeeAccessPayload?,
    userId: String,
    storeId: String
): List<String> {
    // A null access, a mismatched user or store, or a cancelled or disallowed access gives no
    // types, as does a non-owner who has not arrived and lacks off-duty login.
    if (
        access?.userId != userId ||
        access.storeId != storeId ||
        !access.isAllowed ||
        access.cancellationState != "NONE" ||
        (!access.isOwner && !access.arrived && !access.allowOffDutyLogin)
    ) {
        return emptyList()
    }
    return listOf("DELIVERY", "PURCHASE")
        .filter(access::has)
}

fun employeeHistorySelection(requested: String, types: List<String>): String? =
    when {
        types.isEmpty() -> null
        // With one type, it wins even over a request for "ALL".
        types.size == 1 -> types.single()
        // With both types, "ALL" or a listed type passes through, and anything else falls back to
        // "DELIVERY".
        requested == "ALL" || requested in types -> requested
        else -> types.first()
    }
