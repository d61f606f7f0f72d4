/*
 * Wraps MainActivity as a callback that takes an Int message resource and a MessageType and
 * forwards both to showFlashMessage.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.MessageType

internal class CreateAppShell99FlashMessage(
    private val receiver: MainActivity,
) : Function2<Int, MessageType, Unit> {
    override fun invoke(messageRes: Int, type: MessageType) {
        receiver.showFlashMessage(messageRes, type)
    }
}
