/*
 * Holds the store that the administrator currently works with, and builds it from the active store
 * values a screen was opened with.
 */
package com.zendalia.deviceinfo.ui

data class StoreAdministratorState(
    val currentStore: StoreAdministratorStore,
)

/** A missing or blank store name shows as fallbackName; a missing id becomes empty. */
fun createStoreAdministratorState(
    activeStoreId: String?,
    activeStoreName: String?,
    activeStoreCode: String?,
    fallbackName: String,
): StoreAdministratorState = StoreAdministratorState(
    StoreAdministratorStore(
        id = activeStoreId.orEmpty(),
        name = activeStoreName?.takeIf { it.isNotBlank() } ?: fallbackName,
        code = activeStoreCode?.takeIf { it.isNotBlank() },
    ),
)
