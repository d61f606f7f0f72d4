/*
 * Calling this function object asks the held activity to send a code through sendCode.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditShowFormSendCode(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.sendCode()
}
