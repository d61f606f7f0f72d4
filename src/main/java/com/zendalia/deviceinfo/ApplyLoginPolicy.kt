/*
 * Saves the active store's login policy and copies the returned flag into the current state.
 */
package com.zendalia.deviceinfo

internal suspend fun JobEmployeeManagementPageCoordinator.applyLoginPolicy(allowed: Boolean) {
    val payload = repository.setLoginPolicy(activeStoreId, allowed)
    val current = state
    // With no published state yet, the saved result is dropped and nothing is published.
    if (current != null) {
        publishState(current.copy(offDutyLogin = payload.allowed), showSavedMessage = false)
    }
}
