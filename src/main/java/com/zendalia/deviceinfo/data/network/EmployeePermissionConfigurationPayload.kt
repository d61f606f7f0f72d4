/*
 * Holds permission flags, delivery and purchase group and customer ID lists, and a version number,
 * serialized with kotlinx.serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

/**
 * Decoding needs every key except customerFinanceEdit, which becomes false when absent.
 */
@Serializable
data class EmployeePermissionConfigurationPayload(
    val deliveryEnabled: Boolean,
    val purchaseEnabled: Boolean,
    val storeEnabled: Boolean,
    val employeeManagement: Boolean,
    val paymentManagement: Boolean,
    val stocktaking: Boolean,
    val deliveryGroupIds: List<String>,
    val deliveryCustomerIds: List<String>,
    val purchaseGroupIds: List<String>,
    val purchaseCustomerIds: List<String>,
    val version: Long,
    val customerFinanceEdit: Boolean = false,
)
