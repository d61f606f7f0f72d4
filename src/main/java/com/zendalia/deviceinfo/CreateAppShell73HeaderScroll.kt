/*
 * Turns MainActivity into an Int-to-Int function that returns updateBusinessHeaderForScroll's
 * result for each value.
 */
package com.zendalia.deviceinfo

internal class CreateAppShell73HeaderScroll(
    private val receiver: MainActivity,
) : Function1<Int, Int> {
    override fun invoke(value: Int): Int {
        return receiver.updateBusinessHeaderForScroll(value)
    }
}
