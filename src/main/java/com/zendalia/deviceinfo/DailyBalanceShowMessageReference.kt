/*
 * Binds a FlashMessageOverlay so invoking with text and a MessageType shows a flash message.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType
import kotlin.jvm.internal.AdaptedFunctionReference

internal class DailyBalanceShowMessageReference(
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
     * Just two arguments are forwarded, leaving the long, long and String parameters in the
     * recorded descriptor to showMessage's defaults.
     */
    override fun invoke(p0: String, p1: MessageType) {
        (receiver as FlashMessageOverlay).showMessage(p0, p1)
    }
}
