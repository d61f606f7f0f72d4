/*
 * Each Int passed in goes to MainActivity's updateBusinessHeaderForScroll, and that call's Int is
 * returned unchanged.
 */
package com.zendalia.deviceinfo

internal class CreateAppShell76HeaderScroll(
    private val receiver: MainActivity,
) : Function1<Int, Int> {
    override fun invoke(value: Int): Int {
        return receiver.updateBusinessHeaderForScroll(value)
    }
}
