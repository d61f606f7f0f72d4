/*
 * Wraps the top-level refreshPurchaseTitle extension as a no-argument callback bound to one
 * MainActivity.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")

package com.zendalia.deviceinfo

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The final flag 1 marks the owner as top-level, and the descriptor lists MainActivity first
 * because the extension receives it as its parameter.
 */
internal class RefreshPurchaseTitleReference(
    receiver: Any
) : FunctionReferenceImpl(
    0,
    receiver,
    // Owner is the file facade holding the top-level extension function.
    Class.forName("com.zendalia.deviceinfo.MainActivityNavigationKt"),
    "refreshPurchaseTitle",
    "refreshPurchaseTitle(Lcom/zendalia/deviceinfo/MainActivity;)V",
    1
), Function0<Unit> {
    override fun invoke() {
        (receiver as MainActivity).refreshPurchaseTitle()
    }
}
