/*
 * Holds a store id and a state string; kotlinx.serialization maps both properties by name.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountCancellationScope(val storeId: String, val state: String)
