/*
 * Wraps MainActivity as a two-Int callback that forwards the request and result codes to
 * handleFundTransferResult, with no Intent.
 */
package com.zendalia.deviceinfo

internal class OnActivityResultFundTransfer(
    private val receiver: MainActivity,
) : Function2<Int, Int, Unit> {
    override fun invoke(requestCode: Int, resultCode: Int) {
        receiver.handleFundTransferResult(requestCode, resultCode)
    }
}
