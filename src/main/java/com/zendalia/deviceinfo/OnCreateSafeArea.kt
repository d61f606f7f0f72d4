/*
 * Wraps MainActivity as a Boolean callback that forwards each flag to
 * setHalfHeightBottomSafeAreaVisible.
 */
package com.zendalia.deviceinfo

internal class OnCreateSafeArea(
    private val receiver: MainActivity,
) : Function1<Boolean, Unit> {
    override fun invoke(visible: Boolean) {
        receiver.setHalfHeightBottomSafeAreaVisible(visible)
    }
}
