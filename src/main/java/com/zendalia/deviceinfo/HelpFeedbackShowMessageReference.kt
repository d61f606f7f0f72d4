/*
 * Adapts the five-parameter showMessage of a FlashMessageOverlay into a (String, MessageType) ->
 * Unit value bound to that overlay.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType

internal class HelpFeedbackShowMessageReference(flashMessageOverlay: com.zendalia.deviceinfo.ui.FlashMessageOverlay) : kotlin.jvm.internal.AdaptedFunctionReference(2, flashMessageOverlay, com.zendalia.deviceinfo.ui.FlashMessageOverlay::class.java, "showMessage", "showMessage(Ljava/lang/String;Lcom/zendalia/deviceinfo/ui/MessageType;JJLjava/lang/String;)V", 0),
    (String, MessageType) -> Unit {
    /**
     * Only text and type are supplied, so the two Long parameters and the trailing String take
     * showMessage's default values.
     */
    override fun invoke(p1: String, p2: MessageType) {
        (this.receiver as FlashMessageOverlay).showMessage(p1, p2)
    }
}
