/*
 * Checks employee permission payloads from the server and turns them into permission
 * configurations, and maps each scope to its ID set and on/off flag. validated first makes sure
 * the payload belongs to the expected store and employee, then toConfiguration checks the version
 * and every ID list before building the configuration. Every failed check goes through
 * requireResponse, so callers only ever see ApiResponseException wrapping an
 * IllegalArgumentException.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.data.network.ApiResponseException
import com.zendalia.deviceinfo.data.network.EmployeePermissionConfigurationPayload
import com.zendalia.deviceinfo.data.network.EmployeePermissionPayload
import com.zendalia.deviceinfo.ui.EmployeePermissionConfiguration
import com.zendalia.deviceinfo.ui.EmployeePermissionScope

fun EmployeePermissionConfiguration.idsFor(scope: EmployeePermissionScope): Set<String> = when (scope) {
    EmployeePermissionScope.DELIVERY_GROUPS -> deliveryGroupIds
    EmployeePermissionScope.DELIVERY_CUSTOMERS -> deliveryCustomerIds
    EmployeePermissionScope.PURCHASE_GROUPS -> purchaseGroupIds
    EmployeePermissionScope.PURCHASE_CUSTOMERS -> purchaseCustomerIds
}

/**
 * The two delivery scopes share deliveryEnabled and the two purchase scopes share purchaseEnabled,
 * so one flag switches both its group and its customer scope.
 */
fun EmployeePermissionConfiguration.allowsScope(scope: EmployeePermissionScope): Boolean = when (scope) {
    EmployeePermissionScope.DELIVERY_GROUPS,
    EmployeePermissionScope.DELIVERY_CUSTOMERS,
    -> deliveryEnabled
    EmployeePermissionScope.PURCHASE_GROUPS,
    EmployeePermissionScope.PURCHASE_CUSTOMERS,
    -> purchaseEnabled
}

private fun EmployeePermissionPayload.validated(
    expectedStoreId: String,
    expectedEmployeeId: Long,
): EmployeePermissionConfiguration {
    // The payload's employeeId is compared as text with the decimal form of the expected ID, so a
    // zero-padded value does not match.
    requireResponse(this.storeId == expectedStoreId && this.employeeId == expectedEmployeeId.toString())
    return configuration.toConfiguration()
}

private fun EmployeePermissionConfigurationPayload.toConfiguration(): EmployeePermissionConfiguration {
    requireResponse(version >= 0)
    // Duplicates are rejected before toSet, so turning a list into a set never drops an entry;
    // group lists also accept the two keywords that validId allows.
    listOf(deliveryGroupIds, purchaseGroupIds).forEach { ids ->
        requireResponse(ids.distinct().size == ids.size && ids.all { validId(it, group = true) })
    }
    listOf(deliveryCustomerIds, purchaseCustomerIds).forEach { ids ->
        requireResponse(ids.distinct().size == ids.size && ids.all { validId(it, group = false) })
    }
    return EmployeePermissionConfiguration(
        deliveryEnabled = deliveryEnabled,
        purchaseEnabled = purchaseEnabled,
        storeEnabled = storeEnabled,
        employeeManagement = employeeManagement,
        paymentManagement = paymentManagement,
        stocktaking = stocktaking,
        deliveryGroupIds = deliveryGroupIds.toSet(),
        deliveryCustomerIds = deliveryCustomerIds.toSet(),
        purchaseGroupIds = purchaseGroupIds.toSet(),
        purchaseCustomerIds = purchaseCustomerIds.toSet(),
        version = version,
        customerFinanceEdit = customerFinanceEdit,
    )
}

/**
 * Only canonical positive decimals pass: "12" passes, "012" fails because 12.toString() is "12",
 * and "0" and "-5" fail the sign check; the keywords pass only when group is true.
 */
private fun validId(id: String, group: Boolean): Boolean {
    if (group && id in setOf("all-customers", "ungrouped")) return true
    val value = id.toLongOrNull() ?: return false
    return value > 0 && value.toString() == id
}

/**
 * A fixed message is used for every failed check, so the exception does not say which check
 * failed.
 */
private fun requireResponse(condition: Boolean) {
    if (!condition) throw ApiResponseException(IllegalArgumentException("员工权限响应无效"))
}
