/*
 * Lets a FlashMessageOverlay stand where a (String, MessageType) function is expected, and each
 * call forwards that text and type to showMessage.
 */
package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType

internal class CreateAppShell8FlashMessage(
    private val receiver: FlashMessageOverlay,
) : Function2<String, MessageType, Unit> {
    override fun invoke(text: String, type: MessageType) {
        receiver.showMessage(text, type)
    }
}
