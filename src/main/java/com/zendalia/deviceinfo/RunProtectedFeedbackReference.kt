/*
 * Binds MainSessionAccessController.runProtectedFeedback to one controller as a two-argument
 * callback taking an Int and a MessageType.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.MessageType
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RunProtectedFeedbackReference(
    owner: MainSessionAccessController
) : FunctionReferenceImpl(2, owner, MainSessionAccessController::class.java, "runProtectedFeedback", "runProtectedFeedback(ILcom/zendalia/deviceinfo/ui/MessageType;)V", 0), Function2<Int, MessageType, Unit> {
    /**
     * Both arguments reach runProtectedFeedback in the order received; the controller comes from
     * the bound receiver.
     */
    override fun invoke(p1: Int, p2: MessageType) {
        val messageRes = p1
        val type = p2
        (receiver as MainSessionAccessController).runProtectedFeedback(messageRes, type)
    }
}
