/*
 * Builds the group-management state from a server group directory by splitting groups into
 * delivery and purchase lists. It also inserts or replaces a single group within the list for its
 * business type. The responsibility data is passed through unchanged.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.data.StoreCustomerGroupData
import com.zendalia.deviceinfo.data.StoreCustomerGroupDirectoryData
import com.zendalia.deviceinfo.ui.CustomerBusinessType
import com.zendalia.deviceinfo.ui.CustomerGroupManagementState
import com.zendalia.deviceinfo.ui.ManagedCustomerGroup
import com.zendalia.deviceinfo.ui.groupsFor

internal fun StoreCustomerGroupDirectoryData.toManagementState(): CustomerGroupManagementState =
    CustomerGroupManagementState(
        deliveryGroups = groups
            .filter { it.customerType == CustomerBusinessType.DELIVERY.serverValue }
            .map { it.toManagedGroup() },
        purchaseGroups = groups
            .filter { it.customerType == CustomerBusinessType.PURCHASE.serverValue }
            .map { it.toManagedGroup() },
        deliveryResponsibilities = deliveryResponsibilities,
        purchaseResponsibilities = purchaseResponsibilities,
        partialResponsibilityGroups = partialResponsibilityGroups,
    )

internal fun StoreCustomerGroupData.toManagedGroup(): ManagedCustomerGroup =
    ManagedCustomerGroup(id = id, name = name, description = description)

internal fun replaceGroup(
    state: CustomerGroupManagementState,
    type: CustomerBusinessType,
    group: ManagedCustomerGroup,
): CustomerGroupManagementState {
    val groups = state.groupsFor(type)
    // A new id is appended at the end. An existing id is replaced in place, so list order is kept.
    // For example, replacing id 2 in [1, 2, 3] keeps position two.
    return if (groups.none { it.id == group.id }) withGroups(state, type, groups + group)
    else withGroups(state, type, groups.map { row -> if (row.id == group.id) group else row })
}

internal fun withGroups(
    state: CustomerGroupManagementState,
    type: CustomerBusinessType,
    groups: List<ManagedCustomerGroup>,
): CustomerGroupManagementState = when (type) {
    // Each branch copies only its own list, and the other type's groups stay untouched.
    CustomerBusinessType.DELIVERY -> state.copy(deliveryGroups = groups)
    CustomerBusinessType.PURCHASE -> state.copy(purchaseGroups = groups)
}

/**
 * These strings must match the customerType values in the directory for the filters above to keep
 * any group.
 */
internal val CustomerBusinessType.serverValue: String
    get() = when (this) {
        CustomerBusinessType.DELIVERY -> "DELIVERY"
        CustomerBusinessType.PURCHASE -> "PURCHASE"
    }
