/*
 * Turns the held activity's closePage call into a no-argument function that returns Unit.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditBackNavigationClosePage(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.closePage()
}
