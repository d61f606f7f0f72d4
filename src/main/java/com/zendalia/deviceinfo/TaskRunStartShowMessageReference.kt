/*
 * Exposes showMessage on a single FlashMessageOverlay as a two-argument callback taking message
 * text and a MessageType.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.FlashMessageOverlay
import com.zendalia.deviceinfo.ui.MessageType
import kotlin.jvm.internal.AdaptedFunctionReference

internal class TaskRunStartShowMessageReference(
    private val owner: FlashMessageOverlay
) : AdaptedFunctionReference(2, owner, FlashMessageOverlay::class.java, "showMessage", "showMessage(Ljava/lang/String;Lcom/zendalia/deviceinfo/ui/MessageType;JJLjava/lang/String;)V", 0), Function2<String, MessageType, Unit> {
    override fun invoke(p1: String, p2: MessageType) {
        val text = p1
        val type = p2
        // The signature above also has two longs and a trailing string; since only two arguments
        // are passed, showMessage supplies its defaults for the rest.
        owner.showMessage(text, type)
    }
}
