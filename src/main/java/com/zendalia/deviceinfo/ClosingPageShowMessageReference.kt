/*
 * Adapts FlashMessageOverlay.showMessage, which has five parameters, into a (String, MessageType)
 * -> Unit value bound to one overlay.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType

internal class ClosingPageShowMessageReference(flashMessageOverlay: com.zendalia.deviceinfo.ui.FlashMessageOverlay) : kotlin.jvm.internal.AdaptedFunctionReference(2, flashMessageOverlay, com.zendalia.deviceinfo.ui.FlashMessageOverlay::class.java, "showMessage", "showMessage(Ljava/lang/String;Lcom/zendalia/deviceinfo/ui/MessageType;JJLjava/lang/String;)V", 0),
    (String, MessageType) -> Unit {
    /**
     * The two Long parameters and the final String are not passed, so showMessage uses its
     * defaults for them.
     */
    override fun invoke(p1: String, p2: MessageType) {
        (this.receiver as FlashMessageOverlay).showMessage(p1, p2)
    }
}
