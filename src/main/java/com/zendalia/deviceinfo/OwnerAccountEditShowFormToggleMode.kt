/*
 * Calling this object triggers toggleMode on the wrapped activity and does nothing else.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditShowFormToggleMode(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.toggleMode()
}
