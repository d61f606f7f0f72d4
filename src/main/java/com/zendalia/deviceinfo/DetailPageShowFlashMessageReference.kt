/*
 * Gives the top-level showFlashMessage extension as an (Int, MessageType) -> Unit value bound to
 * one MainActivity.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.MessageType

// Owner is the file facade of MainActivityNavigation.kt, which Kotlin cannot name directly
internal class DetailPageShowFlashMessageReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(2, activity, Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"), "showFlashMessage", "showFlashMessage(Lcom/zendalia/deviceinfo/MainActivity;ILcom/zendalia/deviceinfo/ui/MessageType;)V", 1),
    (Int, MessageType) -> Unit {
    /**
     * The cast always succeeds because the receiver is the activity given to the constructor,
     * which then becomes the extension's first argument.
     */
    override fun invoke(p1: Int, p2: MessageType) {
        (this.receiver as MainActivity).showFlashMessage(p1, p2)
    }
}
