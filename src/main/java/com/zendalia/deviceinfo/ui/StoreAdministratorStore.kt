/*
 * Identifies a store by id and name; code may be absent.
 */
package com.zendalia.deviceinfo.ui

data class StoreAdministratorStore(
    val id: String,
    val name: String,
    val code: String?,
)
