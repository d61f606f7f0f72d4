/*
 * Binds a FlashMessageOverlay and turns its showMessage into a two-argument (String, MessageType)
 * -> Unit value.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType

internal class OpeningCheckShowMessageReference(flashMessageOverlay: com.zendalia.deviceinfo.ui.FlashMessageOverlay) : kotlin.jvm.internal.AdaptedFunctionReference(2, flashMessageOverlay, com.zendalia.deviceinfo.ui.FlashMessageOverlay::class.java, "showMessage", "showMessage(Ljava/lang/String;Lcom/zendalia/deviceinfo/ui/MessageType;JJLjava/lang/String;)V", 0),
    (String, MessageType) -> Unit {
    /**
     * showMessage also takes two Long values and a String; they are left out here, so their
     * defaults apply.
     */
    override fun invoke(p1: String, p2: MessageType) {
        (this.receiver as FlashMessageOverlay).showMessage(p1, p2)
    }
}
