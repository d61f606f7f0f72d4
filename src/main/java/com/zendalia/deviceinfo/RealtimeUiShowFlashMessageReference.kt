/*
 * Presents the top-level showFlashMessage extension as an (Int, MessageType) -> Unit bound to a
 * MainActivity given at construction.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import com.zendalia.deviceinfo.ui.MessageType

// Owner is the file facade of MainActivityNavigation.kt, which Kotlin cannot name directly
internal class RealtimeUiShowFlashMessageReference(activity: MainActivity) : kotlin.jvm.internal.FunctionReferenceImpl(2, activity, Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"), "showFlashMessage", "showFlashMessage(Lcom/zendalia/deviceinfo/MainActivity;ILcom/zendalia/deviceinfo/ui/MessageType;)V", 1),
    (Int, MessageType) -> Unit {
    /**
     * The stored receiver becomes the extension's first argument, followed by the two values as
     * received.
     */
    override fun invoke(p1: Int, p2: MessageType) {
        (this.receiver as MainActivity).showFlashMessage(p1, p2)
    }
}
