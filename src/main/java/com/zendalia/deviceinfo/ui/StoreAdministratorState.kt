/*
 * Holds the store that the administrator currently works with.
 */
package com.zendalia.deviceinfo.ui

data class StoreAdministratorState(
    val currentStore: StoreAdministratorStore,
)
