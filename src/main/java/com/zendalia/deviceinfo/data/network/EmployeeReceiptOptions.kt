/*
 * Wraps the receipt option list under an options field for serialization.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class EmployeeReceiptOptions(
    val options: List<EmployeeReceiptOption>,
)
