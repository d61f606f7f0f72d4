package com.zendalia.deviceinfo.ui

/** Permission edit state. All defaults are safely closed. */
data class EmployeePermissionConfiguration(
    val deliveryEnabled: Boolean = false,
    val purchaseEnabled: Boolean = false,
    val storeEnabled: Boolean = false,
    val employeeManagement: Boolean = false,
    val paymentManagement: Boolean = false,
    val stocktaking: Boolean = false,
    val deliveryGroupIds: Set<String> = emptySet(),
    val deliveryCustomerIds: Set<String> = emptySet(),
    val purchaseGroupIds: Set<String> = emptySet(),
    val purchaseCustomerIds: Set<String> = emptySet(),
    val version: Long = 0,
    val customerFinanceEdit: Boolean = false
)
