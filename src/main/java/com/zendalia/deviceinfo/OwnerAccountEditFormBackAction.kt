/*
 * A second closePage forwarder that wraps the activity as a function returning Unit.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditFormBackAction(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.closePage()
}
