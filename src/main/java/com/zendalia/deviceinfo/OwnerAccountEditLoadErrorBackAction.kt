/*
 * A second no-argument callable that sends each call on to the activity's closePage.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditLoadErrorBackAction(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.closePage()
}
