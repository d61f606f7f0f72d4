/*
 * Sends each call on to openLogin on the activity that this object holds.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditRequireLoginOpenLogin(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.openLogin()
}
