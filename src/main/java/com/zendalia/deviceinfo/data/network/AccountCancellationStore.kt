/*
 * Holds a store's id, code and name as strings; kotlinx.serialization maps each property.
 */
package com.zendalia.deviceinfo.data.network

import kotlinx.serialization.Serializable

@Serializable
data class AccountCancellationStore(val id: String, val code: String, val name: String)
