/*
 * Wraps MainActivity as a Boolean callback that passes each flag straight to
 * setHalfHeightBottomSafeAreaVisible.
 */
package com.zendalia.deviceinfo

internal class CreateAppShell83SafeArea(
    private val receiver: MainActivity,
) : Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        receiver.setHalfHeightBottomSafeAreaVisible(visible)
    }
}
