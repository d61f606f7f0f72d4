/*
 * Wraps MainActivity as a no-argument callback that calls dismissDetailPage on each invocation.
 */
package com.zendalia.deviceinfo

internal class OnCreateDismissDetailPage(
    private val receiver: MainActivity,
) : Function0<Unit> {
    override fun invoke() {
        receiver.dismissDetailPage()
    }
}
