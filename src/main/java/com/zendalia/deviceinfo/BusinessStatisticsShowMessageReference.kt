/*
 * Wraps a FlashMessageOverlay as a (String, MessageType) callback that displays the text in that
 * style.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType
import kotlin.jvm.internal.AdaptedFunctionReference

internal class BusinessStatisticsShowMessageReference(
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
     * The arity is 2 while the descriptor has five parameters; the two longs and last String fall
     * back to showMessage's defaults.
     */
    override fun invoke(p0: String, p1: MessageType) {
        (receiver as FlashMessageOverlay).showMessage(p0, p1)
    }
}
