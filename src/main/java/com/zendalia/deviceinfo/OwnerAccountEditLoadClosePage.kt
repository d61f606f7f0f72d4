/*
 * Exposes the activity's closePage as a function object that takes no arguments and returns Unit.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditLoadClosePage(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.closePage()
}
