/*
 * Exposes FlashMessageOverlay.showMessage as a callback that takes text and a MessageType, bound
 * to one overlay.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType
import kotlin.jvm.internal.AdaptedFunctionReference

internal class StoreBusinessProcessShowMessageReference(
    private val owner: FlashMessageOverlay
) : AdaptedFunctionReference(2, owner, FlashMessageOverlay::class.java, "showMessage", "showMessage(Ljava/lang/String;Lcom/zendalia/deviceinfo/ui/MessageType;JJLjava/lang/String;)V", 0), Function2<String, MessageType, Unit> {
    override fun invoke(p1: String, p2: MessageType) {
        val text = p1
        val type = p2
        // The reference's signature also lists two longs and a string; this call gives only text
        // and type, so those three take showMessage's default values.
        owner.showMessage(text, type)
    }
}
