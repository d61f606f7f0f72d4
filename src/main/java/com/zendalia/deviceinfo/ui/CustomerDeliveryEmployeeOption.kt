/*
 * Pairs a user ID, optional employee ID and name with a primary-user flag.
 */
package com.zendalia.deviceinfo.ui

internal data class CustomerDeliveryEmployeeOption(
    val userId: String,
    val employeeId: Long?,
    val employeeName: String,
    val isPrimaryUser: Boolean = false
)
