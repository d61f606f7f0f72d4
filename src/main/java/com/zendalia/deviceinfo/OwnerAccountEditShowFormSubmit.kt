/*
 * Each call goes straight to the held activity's submit method and returns Unit.
 */
package com.zendalia.deviceinfo

private class OwnerAccountEditShowFormSubmit(
    private val receiver: OwnerAccountEditActivity,
) : () -> Unit {
    override fun invoke() = receiver.submit()
}
