/*
 * Turns the top-level showFlashMessage extension into a two-argument function value with the
 * activity already bound as its receiver.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.MessageType

// Owner is the file facade of MainActivityNavigation.kt, which Kotlin cannot name directly
internal class DeliveryActionsShowFlashMessageReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(2, activity, Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"), "showFlashMessage", "showFlashMessage(Lcom/zendalia/deviceinfo/MainActivity;ILcom/zendalia/deviceinfo/ui/MessageType;)V", 1),
    (Int, MessageType) -> Unit {
    /**
     * The Int and MessageType go through unchanged, and the bound activity fills the extension's
     * first parameter.
     */
    override fun invoke(p1: Int, p2: MessageType) {
        (this.receiver as MainActivity).showFlashMessage(p1, p2)
    }
}
