/*
 * Holds the source and target permission configurations from a transfer.
 */
package com.zendalia.deviceinfo.data

import com.zendalia.deviceinfo.ui.EmployeePermissionConfiguration

data class EmployeePermissionTransferResult(
    val source: EmployeePermissionConfiguration,
    val target: EmployeePermissionConfiguration,
)
