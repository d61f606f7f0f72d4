/*
 * Binds a FlashMessageOverlay so a (String, MessageType) function shows a flash message with that
 * text and type.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType
import kotlin.jvm.internal.AdaptedFunctionReference

internal class GroupManagementShowMessageReference(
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
     * Only the first two parameters are supplied; the longs and trailing String in the descriptor
     * are left to showMessage's defaults.
     */
    override fun invoke(p0: String, p1: MessageType) {
        (receiver as FlashMessageOverlay).showMessage(p0, p1)
    }
}
