/*
 * Bound callback that runs the top-level `openRetail` function with the stored `StorePageView` as
 * its argument.
 */
package com.zendalia.deviceinfo.ui

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The final flag 1 marks the owner as a file-level class. Arity is 0 even though the descriptor
 * lists one parameter, because the view is supplied as the receiver.
 */
// The Java reference base implements the raw Function type, which Kotlin reads as Function<Any?>.
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
private class OpenRetailReference(receiver: Any?) :
    FunctionReferenceImpl(
        0,
        receiver,
        // File facade classes cannot be named from Kotlin source
        Class.forName("com.zendalia.deviceinfo.ui.StoreBusinessActionsKt"),
        "openRetail",
        "openRetail(Lcom/zendalia/deviceinfo/ui/StorePageView;)V",
        1
    ),
    Function0<Unit> {
    override fun invoke() = (receiver as StorePageView).openRetail()
}
