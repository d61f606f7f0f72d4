/*
 * One customer group the store manages for a business type: its server id, name and optional
 * description. Stored inside CustomerGroupManagementState, so it is serializable too.
 */
package com.zendalia.deviceinfo.ui

import kotlinx.serialization.Serializable

@Serializable
data class ManagedCustomerGroup(
    val id: Long,
    val name: String,
    val description: String = ""
)
