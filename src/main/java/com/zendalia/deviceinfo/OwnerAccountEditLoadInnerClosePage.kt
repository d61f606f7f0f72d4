/*
 * A function object that closes the page by passing each call to the held activity.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditLoadInnerClosePage(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.closePage()
}
