/*
 * Serializable body carrying a customer group's new name, with an optional description that
 * defaults to null.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class StoreCustomerGroupRenameRequest(
    val name: String,
    val description: String? = null,
)
