/*
 * Wraps MainActivity as a Boolean callback that hands every visibility flag to
 * setHalfHeightBottomSafeAreaVisible.
 */
package com.zendalia.deviceinfo

internal class CreateAppShell91SafeArea(
    private val receiver: MainActivity,
) : Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        receiver.setHalfHeightBottomSafeAreaVisible(visible)
    }
}
