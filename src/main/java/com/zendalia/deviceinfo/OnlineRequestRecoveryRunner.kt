/*
 * Runs recovery of pending online requests through the app container's recovery component.
 */
package com.zendalia.deviceinfo

internal class OnlineRequestRecoveryRunner(
    private val container: AppContainer
) {
    suspend operator fun invoke() {
        container.onlineRequestRecovery.recoverPending()
    }
}
