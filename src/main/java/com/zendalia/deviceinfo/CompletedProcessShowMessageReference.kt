/*
 * Binds a FlashMessageOverlay so a two-argument callback taking text and a MessageType shows a
 * flash message.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType
import kotlin.jvm.internal.AdaptedFunctionReference

internal class CompletedProcessShowMessageReference(
    receiver: Any
) : AdaptedFunctionReference(
    2,
    receiver,
    FlashMessageOverlay::class.java,
    "showMessage",
    "showMessage(Ljava/lang/String;Lcom/zendalia/deviceinfo/ui/MessageType;JJLjava/lang/String;)V",
    0
), Function2<String, MessageType, Unit> {
    /**
     * Only text and type are passed, so the two longs and the trailing String in the recorded
     * signature take showMessage's defaults.
     */
    override fun invoke(p0: String, p1: MessageType) {
        (receiver as FlashMessageOverlay).showMessage(p0, p1)
    }
}
