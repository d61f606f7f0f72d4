/*
 * A function object with no arguments that calls closePage on the activity it holds.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditShowFormClosePage(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.closePage()
}
