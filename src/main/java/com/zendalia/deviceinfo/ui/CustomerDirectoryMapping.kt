/*
 * Builds the management screen state by splitting groups on customerType into delivery and
 * purchase lists. Groups of any other type appear in neither list, and responsibility data passes
 * through unchanged.
 */
package com.zendalia.deviceinfo.ui

import com.zendalia.deviceinfo.data.StoreCustomerGroupDirectoryData

fun StoreCustomerGroupDirectoryData.toCustomerManagementState(): CustomerGroupManagementState =
    CustomerGroupManagementState(
        deliveryGroups = groups.filter { it.customerType == "DELIVERY" }
            .map { ManagedCustomerGroup(it.id, it.name, it.description) },
        purchaseGroups = groups.filter { it.customerType == "PURCHASE" }
            .map { ManagedCustomerGroup(it.id, it.name, it.description) },
        deliveryResponsibilities = deliveryResponsibilities,
        purchaseResponsibilities = purchaseResponsibilities,
        partialResponsibilityGroups = partialResponsibilityGroups
    )
