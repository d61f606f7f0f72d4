/*
 * Another function object that sends each call on to the held activity's openLogin.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditRequireLoginBackAction(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.openLogin()
}
