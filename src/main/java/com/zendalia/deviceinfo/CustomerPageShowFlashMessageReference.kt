/*
 * Binds the file-level showFlashMessage function to one MainActivity as a two-argument callback
 * taking an Int and a MessageType.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.MessageType
import kotlin.jvm.internal.FunctionReferenceImpl

internal class CustomerPageShowFlashMessageReference(
    owner: MainActivity
) : FunctionReferenceImpl(2, owner, Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"), "showFlashMessage", "showFlashMessage(Lcom/zendalia/deviceinfo/MainActivity;ILcom/zendalia/deviceinfo/ui/MessageType;)V", 1), Function2<Int, MessageType, Unit> {
    /**
     * The signature puts the activity first; here the bound receiver fills that slot, and the Int
     * and type follow in order.
     */
    override fun invoke(p1: Int, p2: MessageType) {
        val messageRes = p1
        val type = p2
        (receiver as MainActivity).showFlashMessage(messageRes, type)
    }
}
